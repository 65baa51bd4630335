/*
 * Fragment that shows one image from a drawable resource id given through setImageRes before its
 * view is created.
 */
package dli.app.wowbwow.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dli.app.wowbwow.R;
import dli.ui.function.CommonFunction;

public class IntroduceFragment extends Fragment{
    private View rootView;
    private LayoutInflater inflater;
    private int resId;
    private ImageView introduceImage;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When state is being restored, no view is built and no image is shown.
        if(savedInstanceState!=null){
            return null;
        }
        this.inflater = inflater;
        rootView= inflater.inflate(R.layout.fragment_introduce,container,false);
        introduceImage = (ImageView) rootView.findViewById(R.id.introduceImage);
        DisplayImage(resId);
        return rootView;
    }

    public void setImageRes(int res){
        this.resId = res;
    }
    public void DisplayImage(int res){
        // Ids of zero or below leave the image empty, and introduceImage exists only after
        // onCreateView, so calls must come after that.
        if(res>0) {
            introduceImage.setImageBitmap(CommonFunction.ReadBitMap(getActivity(), res));
        }
    }
}
