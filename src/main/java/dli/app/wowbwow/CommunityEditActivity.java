/*
 * Loads a community's current settings, lets the user edit its name, brief, tag, posting
 * permission, icon and cover image, and submits all of it in one CommunityRequest. onCreate reads
 * the "gid" extra and builds the views; setOperationData then stores op, registers the listeners
 * and asks for the community info with code 5, and onCommunityInfoLoad fills the form through
 * updateInfo. A picture is chosen through the system picker (request 117 for the icon, 118 for the
 * cover), then cropped by Cropper, and the cropped Uri is kept until submit copies it into a cache
 * file with getImageFile. Upload events, filtered by gid, drive one progress dialog per image, and
 * onCommunityInfoEdit returns result 113.
 */
package dli.app.wowbwow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.community.CommunityData;
import dli.actor.community.CommunityRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.cropper.Cropper;
import dli.app.view.notify.ImageToast;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class CommunityEditActivity extends BaseActivity implements IExcerpt {
    private CustomActionBar csActionBar;
    private EditText editName;
    private EditText editBrief;
    private EditText editTag;
    private ImageView editIcon;
    private ImageView editImage;
    private ImageView communityIcon;
    private ImageView communityImage;
    private RelativeLayout iconLayout;
    private RelativeLayout imageLayout;
    private ImageView selectImage;
    private ImageView iconDel;
    private ImageView imageDel;
    /**
     * Set by EditTextWatcher after every change to any of the three text fields, from
     * CommonFunction.isHasEmoji.
     */
    private boolean hasEmoji = false;
    private int pos;
    private int gid;
    /**
     * 0 when adminRB is checked and 1 when allRB is checked; it starts at 0 and is sent unchanged
     * if the group never fires a change.
     */
    private int perm;
    private IOperationData op;
    private JSONObject communityData;
    private RadioButton adminRB;
    private RadioButton allRB;
    private RadioGroup permGroup;
    private LinearLayout permLayout;
    private View permDiv;
    /**
     * Uri of the latest cropped icon or cover. It is null until a crop succeeds and becomes null
     * again when the matching delete button is pressed.
     */
    private Uri iconUri;
    private Uri imageUri;

    /**
     * Set true by the matching upload start event and false again on stop or on any error.
     */
    private boolean iconUploadFlag = false;
    private boolean imageUploadFlag = false;
    private ProgressDialog iconUploadDialog;
    private ProgressDialog imageUploadDialog;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    /**
     * Handles community replies and upload events. Every upload callback ignores ids other than
     * gid, so events for another community cannot open or close this screen's dialogs.
     */
    private CommunityData.CommunityListener communityListener = new CommunityData.CommunityListener() {
        @Override
        public void onCommunityInfoLoad() {
            try {
                // An exception here is only printed, so communityData can still be null
                // afterwards; the null check below then closes the screen.
                communityData = CommunityData.getData(op).getCommunityData();
                updateInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (communityData == null) {
                ImageToast.makeNormal(getApplicationContext(),
                        "Not Community Data");
                finish();
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        }

        @Override
        public void onCommunityInfoEdit() {
            ImageToast.makeNormal(getApplicationContext(), "Edited");
            CommunityEditActivity.this.setResult(113);
            finish();
        }

        @Override
        public void onIconUploadStart(int id) {
            if(id==gid){
                iconUploadFlag = true;
                // The dialog starts indeterminate because the total size is not yet known; it
                // cannot be cancelled, so the user waits until a stop or error event dismisses it.
                iconUploadDialog = new ProgressDialog(CommunityEditActivity.this);
                iconUploadDialog.setMessage(getString(R.string.community_edit_icon_upload));
                iconUploadDialog.setIndeterminate(true);
                iconUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                iconUploadDialog.setCancelable(false);
                iconUploadDialog.show();
            }
        }

        @Override
        public void onImageUploadStart(int id) {
            if(id==gid){
                imageUploadFlag = true;
                imageUploadDialog = new ProgressDialog(CommunityEditActivity.this);
                imageUploadDialog.setMessage(getString(R.string.community_edit_image_upload));
                imageUploadDialog.setIndeterminate(true);
                imageUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                imageUploadDialog.setCancelable(false);
                imageUploadDialog.show();
            }
        }

        @Override
        public void onIconUploadProgress(int id,int bytes, int total) {
            if(id==gid){
                // The dialog switches to a real bar only once a positive total arrives, and setMax
                // runs only when the total changes. For example, total 20000 and bytes 5000 show
                // one quarter of the bar.
                if(total>0 && iconUploadDialog!=null){
                    if(iconUploadDialog.getMax()!=total){
                        iconUploadDialog.setIndeterminate(false);
                        iconUploadDialog.setMax(total);
                    }
                    iconUploadDialog.setProgress(bytes);
                }
            }
        }

        @Override
        public void onImageUploadProgress(int id,int bytes, int total) {
            if(id==gid) {
                if (total > 0 && imageUploadDialog != null) {
                    if (imageUploadDialog.getMax() != total) {
                        imageUploadDialog.setIndeterminate(false);
                        imageUploadDialog.setMax(total);
                    }
                    imageUploadDialog.setProgress(bytes);
                }
            }
        }

        @Override
        public void onIconUploadStop(int id,boolean success) {
            if(id == gid){
                iconUploadFlag = false;
                if(iconUploadDialog!=null)
                    iconUploadDialog.dismiss();
                // Cleared so that later progress events for this id fail the null check and are
                // dropped.
                iconUploadDialog = null;
                if(success)
                    ImageToast.makeNormal(getApplicationContext(),R.string.upload_success);
            }
        }

        @Override
        public void onImageUploadStop(int id,boolean success) {
            if(id==gid) {
                imageUploadFlag = false;
                if (imageUploadDialog != null)
                    imageUploadDialog.dismiss();
                imageUploadDialog = null;
                if (success)
                    ImageToast.makeNormal(getApplicationContext(), R.string.upload_success);
            }
        }

        @Override
        public void onError(String msg) {
            // An error is not tied to a gid, so both uploads are treated as ended and both dialogs
            // are closed.
            iconUploadFlag = false;
            imageUploadFlag = false;
            if(iconUploadDialog!=null) {
                iconUploadDialog.dismiss();
                iconUploadDialog = null;
            }
            if(imageUploadDialog!=null){
                imageUploadDialog.dismiss();
                imageUploadDialog = null;
            }
            ImageToast.makeNormal(getApplicationContext(), msg);
        }
    };

    /**
     * Only shows error messages; this screen uses no other MsgWallData events.
     */
    private MsgWallData.MsgWallListener cardListener = new MsgWallData.MsgWallListener() {

        @Override
        public void onError(String msg) {
            ImageToast.makeNormal(getApplicationContext(), msg);
        }

    };

    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_community_edit);
        csActionBar = new CustomActionBar(getApplicationContext(), this);
        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(
                android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        csActionBar.setTitle(getString(R.string.community_edit_label));
        csActionBar.setStr(R.string.edit_submit);
        // Each chosen picture is first copied to a fresh cache file. Together with the three text
        // fields and perm it goes into a single CommunityRequest, and when there is no picture the
        // file passed may be null.
        csActionBar.getStr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                File iconImage = getImageFile(iconUri);
                File communityImage = getImageFile(imageUri);
                    op.executeAction(new CommunityRequest(gid,editName.getText().toString(),editBrief.getText().toString(),editTag.getText().toString(),iconImage,communityImage,perm));
            }
        });
        // Options for the cover image: placeholders for loading, empty and failed images, memory
        // and disk caching, and RGB_565, which uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_thub)
                .showImageForEmptyUri(R.drawable.default_thub)
                .showImageOnFail(R.drawable.default_thub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        //get community data
        gid = getIntent().getExtras().getInt("gid");
        initUI();
        Singleton.addExcerpt(this, this);

    }

    /**
     * Looks up every view and attaches the listeners. It must run before updateInfo, which writes
     * into these views.
     */
    private void initUI(){
        //init EditText
        editTag = (EditText) findViewById(R.id.tag);
        editTag.addTextChangedListener(new EditTextWatcher("tag"));
        editName = (EditText) findViewById(R.id.name);
        editName.addTextChangedListener(new EditTextWatcher("name"));
        editBrief = (EditText) findViewById(R.id.brief);
        editBrief.addTextChangedListener(new EditTextWatcher("brief"));
        //init ImageView
        communityIcon = (ImageView) findViewById(R.id.communityIcon);
        communityImage = (ImageView) findViewById(R.id.communityImage);
        editIcon = (ImageView) findViewById(R.id.editIcon);
        iconDel = (ImageView) findViewById(R.id.iconDel);
        // Deleting the icon shows the server icon view again and clears the cropped preview; the
        // cover pair below works the same way.
        iconDel.setOnClickListener(new DelOnClickListener(communityIcon, editIcon));
        editImage = (ImageView) findViewById(R.id.editImage);
        imageDel = (ImageView) findViewById(R.id.imageDel);
        imageDel.setOnClickListener(new DelOnClickListener(communityImage, editImage));

        //init RadioGroup
        adminRB = (RadioButton) findViewById(R.id.adminRB);
        allRB = (RadioButton) findViewById(R.id.allRB);
        permGroup = (RadioGroup) findViewById(R.id.perm);
        // Any other checked id leaves perm as it was.
        permGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == adminRB.getId()) {
                    perm = 0;
                } else if (checkedId == allRB.getId()) {
                    perm = 1;
                }
            }
        });
        //init ImageLayout
        imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);
        // Request code 118 marks the result as a cover image in onActivityResult and beginCrop.
        imageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 118);
            }
        });
        //init IconLayout
        iconLayout = (RelativeLayout) findViewById(R.id.iconLayout);
        // Request code 117 marks the result as an icon.
        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 117);
            }
        });
        permLayout = (LinearLayout) findViewById(R.id.permLayout);
        permDiv = (View) findViewById(R.id.permDiv);
    }

    /**
     * Name and icon_url are read from the top level of the community JSON, while brief, tag,
     * image_uri, post_perm and feature come from its nested "data" object. Nothing is filled in
     * when "data" is absent.
     */
    private void updateInfo() {
        JSONObject basicInfo = communityData.optJSONObject("data");
        if (basicInfo != null) {
            String name = communityData.optString("name");
            String brief = basicInfo.optString("brief");
            String tag = basicInfo.optString("tag");
            String iconUrl = communityData.optString("icon_url");
            String imageUrl = basicInfo.optString("image_uri");
            // optString returns an empty string for a missing key, so absent values are skipped
            // and the field keeps whatever it showed before.
            if (name != null && name.length() > 0) {
                editName.setText(name);
            }
            if (brief != null && brief.length() > 0) {
                editBrief.setText(brief);
            }
            if (tag != null && tag.length() > 0) {
                editTag.setText(tag);
            }
            // This local options object hides the field of the same name; it is used only for the
            // icon, while the cover uses this.options.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_class_default)
                    .showImageForEmptyUri(R.drawable.ic_class_default)
                    .showImageOnFail(R.drawable.ic_class_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .build();
            if(iconUrl!=null && iconUrl.length()>0) {
                imageLoader.displayImage(iconUrl, communityIcon, options);
            }else{
                imageLoader.displayImage("drawable://2130837680", communityIcon, options);
            }
            if(imageUrl!=null && imageUrl.length()>0){
                imageLoader.displayImage(imageUrl, communityImage, this.options);
            }else{
                imageLoader.displayImage("drawable://2130837587", communityImage, this.options);
            }
            // optInt yields 0 when post_perm is missing, so adminRB is checked. Values other than
            // 0 and 1 leave both buttons as they are.
            int postPerm = basicInfo.optInt("post_perm");
            switch (postPerm) {
                case 0:
                    adminRB.setChecked(true);
                    break;
                case 1:
                    allRB.setChecked(true);
                    break;
                default:
                    break;
            }
            try{
                // For a community whose feature equals the fan-club string, the permission row and
                // its divider are hidden; any exception here is ignored and the visibility stays
                // unchanged.
                if (basicInfo.optString("feature").equals(
                        getString(R.string.community_feature_fan_club))) {
                    permLayout.setVisibility(View.GONE);
                    permDiv.setVisibility(View.GONE);
                } else {
                    permLayout.setVisibility(View.VISIBLE);
                    permDiv.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){

            }

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateListeners(false);
    }

    /**
     * Turning on adds both listeners, while turning off removes only cardListener.
     * communityListener therefore keeps receiving upload events while the activity is paused,
     * until onDestroy removes it.
     */
    private void updateListeners(boolean turnOn) {
        if (turnOn) {
            Singleton.addListener(this, cardListener);
            Singleton.addListener(this,communityListener);
        } else {
            Singleton.removeListener(this, cardListener);
        }
    }

    @Override
    protected void onDestroy() {
        // communityListener is removed only if op was set.
        if (op != null)
            Singleton.removeListener(this,communityListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListeners(true);

    }

    /**
     * Registers the listeners before sending the info request (code 5 with gid), so the reply
     * cannot arrive unheard. A gid of 0 or less closes the screen at once.
     */
    @Override
    public void setOperationData(IOperationData data) {
        op = data;
        updateListeners(true);
        if (gid > 0) {
            op.executeAction(new CommunityRequest(5, gid));
        } else {
            ImageToast.makeNormal(getApplicationContext(),
                    "Not Correct Position");
            finish();
            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
    }
    /**
     * Picker results (117, 118) start a crop and record which preview will receive it. Request
     * 6709 is handled as the crop's own result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        if (requestCode == 118 && result != null) {
            beginCrop(result.getData(), 118);
            // selectImage is compared by reference when the crop result returns, to route the
            // picture to the icon or the cover.
            selectImage = editImage;
        } else if (requestCode == 117 && result != null) {
            result.getData();
            beginCrop(result.getData(), 117);
            selectImage = editIcon;
        } else if (requestCode == 6709) {
            if (resultCode == RESULT_OK) {
                // The crop output is shown from its file path, stored as the Uri to upload, and
                // the server image is swapped for the preview and its delete button.
                RTILog.e("path", Cropper.getOutput(result).getPath());
                try {
                    if(selectImage == editIcon) {
                        imageLoader.displayImage("file:///" + Cropper.getOutput(result).getPath(), editIcon);
                        iconUri = Cropper.getOutput(result);
                        communityIcon.setVisibility(View.GONE);
                        editIcon.setVisibility(View.VISIBLE);
                        iconDel.setVisibility(View.VISIBLE);
                    }else if(selectImage == editImage) {
                        imageLoader.displayImage("file:///"+ Cropper.getOutput(result).getPath(), editImage);
                        imageUri = Cropper.getOutput(result);
                        communityImage.setVisibility(View.GONE);
                        editImage.setVisibility(View.VISIBLE);
                        imageDel.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == 404) {
                Toast.makeText(this, Cropper.getError(result).getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Begin cropping activity
     *
     * @param source
     *            Original Pic
     * @param ResourceType
     *            request code, 117 icon, 118 image
     */
    private void beginCrop(Uri source, int ResourceType) {
        // Each kind has one fixed cache name: for example 117 gives cropImage-117.png, so a second
        // icon crop overwrites the first. Icons are cropped square and covers at 16:9.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropImage-"
                + ResourceType + ".png"));
        if (ResourceType == 117) {
            new Cropper(source).output(outputUri).asSquare().start(this);
        } else if (ResourceType == 118) {
            new Cropper(source).output(outputUri).withAspect(16, 9).start(this);
        }
    }

    /**
     * Copies the picked picture into a cache file named "uid-nanoTime.png". Returns null
     * if the source or target cannot be opened or if copying fails, so that no partly written file
     * is uploaded.
     */
    private synchronized File getImageFile(Uri uri) {
        // Combines the user id and System.nanoTime, e.g. uid 42 gives "42-<nanos>.png", so every
        // submit writes a new file instead of reusing an old one.
        File imageFile = new File(getCacheDir(), DrupalUserData.getData(op)
                .getUid()
                + "-"
                + System.nanoTime()
                + ".png");
        InputStream input = null;
        OutputStream output = null;
        // If either stream cannot be opened, the method returns before anything is copied.
        try {
            input = getContentResolver().openInputStream(uri);
            output = new FileOutputStream(imageFile);
        } catch (Exception e) {
            return null;
        }
        try {
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int n = 0;
            try {
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                }
                output.flush();
            } finally {
                // The output is closed even if a write throws; the outer catch then discards the
                // file.
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageFile = null;
        } finally {
            // A failure while closing the input also makes the method return null.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                imageFile = null;
            }
        }

        return imageFile;
    }

    /**
     * delete click listener for del ImageView
     *
     */
    private class DelOnClickListener implements View.OnClickListener {
        /**
         * origView is the server image to show again and delView is the cropped preview to blank
         * and hide; v is the delete button itself.
         */
        private ImageView origView;
        private ImageView delView;

        public DelOnClickListener(ImageView editView, ImageView delView) {
            this.origView = editView;
            this.delView = delView;
        }

        public void onClick(View v) {
            if (origView != null)
                origView.setVisibility(View.VISIBLE);
            if (delView != null) {
                delView.setImageBitmap(null);
                delView.setVisibility(View.GONE);
            }
            v.setVisibility(View.GONE);
            // Clearing the Uri means the next submit sends no new picture for that slot.
            if(v == imageDel) {
                imageUri = null;
            }else if(v == iconDel){
                iconUri = null;
            }
        }
    }

    /**
     * EditText listener
     */
    private class EditTextWatcher implements TextWatcher {
        /**
         * Labels which field the watcher belongs to: "name", "brief" or "tag".
         */
        private String key;
        private EditText et;

        public EditTextWatcher(String key) {
            this.key = key;

        }

        public EditTextWatcher(String key, EditText et) {
            this.key = key;
            this.et = et;
        }
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }


        /**
         * Runs the emoji filter on the whole text after each change and records the result in
         * hasEmoji.
         */
        public void afterTextChanged(Editable s) {
            s.toString().replaceAll(" ", "");
            CommonFunction.filterEmoji(s.toString());
            hasEmoji = CommonFunction.isHasEmoji();
        }

    }
}
