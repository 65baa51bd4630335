/*
 * Shows short centered toasts in two kinds: plain text through makeNormal, and warning or error
 * toasts through makeWarring and makeError, which inflate a custom layout with an icon. Two static
 * fields hold the last toast of each kind. Each new call cancels the previous toast of the same
 * kind before showing, so messages replace each other instead of queueing.
 */
package dli.app.view.notify;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dli.mepub.controller.R;

public class ImageToast {

    /**
     * Last icon toast built by initView. Warning and error calls share it, so either kind cancels
     * the other.
     */
    private static Toast toast = null;
    private static Toast normalToast = null;

	public static void makeWarring(Context context, CharSequence text) {
		makeWarring(context, text, Toast.LENGTH_SHORT);
	}

	public static void makeError(Context context, CharSequence text) {
		makeError(context, text, Toast.LENGTH_SHORT);
	}

	public static void makeWarring(Context context, CharSequence text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		initView(context, text, duration, R.drawable.ic_warning).show();
	}

    public static void makeNormal(Context context, CharSequence text) {
        if(normalToast != null){
            normalToast.cancel();
        }
        normalToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        normalToast.setGravity(Gravity.CENTER, 0, 0);
        normalToast.show();
    }

    public static void makeNormal(Context context, CharSequence text, int duration) {
        if(normalToast != null){
            normalToast.cancel();
        }
        normalToast = Toast.makeText(context, text, duration);
        normalToast.setGravity(Gravity.CENTER, 0, 0);
        normalToast.show();
    }

    /**
     * Resolves the string resource, then uses the short-duration overload.
     */
    public static void makeNormal(Context context,int resid) {
        makeNormal(context,context.getResources().getString(resid));
    }

    public static void makeError(Context context, CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
		initView(context, text, duration, R.drawable.ic_error).show();
    }

    /**
     * Inflates the icon layout into a new Toast, stores it in toast and returns it without showing
     * it. The context is cast to Activity to find the parent view, so callers must pass an
     * Activity; any other context throws ClassCastException.
     */
    private static Toast initView(Context context, CharSequence msg, int duration, int redId) {
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast_layout, (ViewGroup) ((Activity) context).findViewById(R.id.toastLayout));
        TextView txtMessage = (TextView) toastRoot.findViewById(R.id.text);
        txtMessage.setText(msg);
		ImageView imgIcon = (ImageView) toastRoot.findViewById(R.id.imgLogo);
		Drawable img = context.getResources().getDrawable(redId);
		// The icon is set only when the drawable resolves; otherwise the layout's own image stays.
		if (img != null) {
			imgIcon.setImageDrawable(img);
		}


        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastRoot);
        return toast;
    }

}
