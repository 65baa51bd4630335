/*
 * Turns an array of image resource ids into introduction pages, one per entry. getCount is the
 * array length, and getItem makes a new IntroduceFragment set to show the image at that position.
 */
package dli.app.exchange.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dli.app.wowbwow.fragment.IntroduceFragment;

/**
 * One introduction page per image resource.
 */
public class IntroducePagerAdapter extends FragmentPagerAdapter {
	private int[] images;

	public IntroducePagerAdapter(Context context, FragmentManager fm, int[] images) {
		super(fm);
		this.images = images;
	}

	@Override
	public Fragment getItem(int position) {
		IntroduceFragment fragment = new IntroduceFragment();
		fragment.setImageRes(images[position]);
		return fragment;
	}

	@Override
	public int getCount() {
		return images.length;
	}
}
