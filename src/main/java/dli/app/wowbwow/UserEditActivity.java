/*
 * Shows and edits the user's profile: real name, nickname, mail, mobile phone, family identity,
 * avatar and one postal address picked through cascading region spinners. Profile JSON arrives
 * through setOperationData and the onUserLoad callback, and setInfo writes it into the widgets.
 * Text watchers then copy each edit into editObj, while address fields collect in adObject.
 * Validation runs on every edit and focus change, and the submit text in the action bar is enabled
 * only when name, nickname, mail and phone all pass. Submitting attaches adObject to editObj and
 * sends both through op as a UserRequest; a new avatar goes from the camera or a picked image
 * through a square crop to an upload request.
 */
package dli.app.wowbwow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dli.actor.user.UserRequest;
import dli.app.tool.BaseActivity;
import dli.app.tool.CustomActionBar;
import dli.app.tool.cropper.Cropper;
import dli.app.view.notify.ImageToast;
import dli.app.wowbwow.adapter.AddressAdapter;
import dli.app.wowbwow.extend.AddressData;
import dli.app.wowbwow.extend.AddressSqliteHelper;
import dli.app.wowbwow.extend.MyDialog;
import dli.controller.IExcerpt;
import dli.log.RTILog;
import dli.model.DrupalUserData;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IExcerpt so setOperationData can hand it the IOperationData that every request goes
 * through; op stays null until then, so submit, photo upload and the initial load all depend on
 * that call having happened.
 */
public class UserEditActivity extends BaseActivity implements IExcerpt {

    /**
     * Set by the text watcher after each change to a non-dialog field, from CommonFunction's emoji
     * check, so it reflects the field edited last; isHasEmoji reads it to block submit.
     */
    private boolean hasEmoji = false;
    private ProgressDialog diag;
    private TextView nameHint;
    private TextView phoneHint;
    private TextView mailHint;
    private TextView nickHint;
    /**
     * Results of the last checkName, checkPhone, checkMail and checkNickName calls; canUpdate
     * recomputes all four before deciding whether submit is enabled.
     */
    private boolean namePass;
    private boolean phonePass;
    private boolean mailPass;
    private boolean nickPass;
    /**
     * First entry of the user's address array, used only to seed adObject.
     */
    private JSONObject originAD;
    /**
     * Trimmed field texts, filled in as a side effect of the check methods; the focus listener
     * reads name, mail and nick only after calling the matching check, which keeps them non-null
     * there.
     */
    private String name, phone, mail, nick;
    private EditText userName;
    private ImageView userImg;
    private EditText userNick;
    private EditText userMail;
    private EditText userPhone;
    private EditText userAD;
    private TextView userIdentity;
    private TextView userAc;
    private RelativeLayout layerIdentity;
    private RelativeLayout layerPW;
    private RelativeLayout layerImg;
    private DisplayMetrics mPhone;
    private CustomActionBar csActionBar;
    private IOperationData op;

    /**
     * Profile JSON taken from DrupalUserData; setInfo reads it, and it is replaced on each
     * onUserLoad.
     */
    private JSONObject user;
    /**
     * Pending changes keyed by the names the watchers use (main_title, mail, phones, nickname,
     * family_title) plus save_address; init creates it empty, so it holds only fields touched
     * after init unless setInfo runs again.
     */
    private JSONObject editObj;
    /**
     * Address being edited: aid, region levels and street text; setInfo recreates it on every
     * call, discarding region choices not yet submitted.
     */
    private JSONObject adObject;

    /**
     * Three cascading region lists for the cn layout; each selection refills the next level.
     */
    private AddressAdapter cn_1;
    private Spinner cn1;
    private AddressAdapter cn_2;
    private Spinner cn2;
    private AddressAdapter cn_3;
    private Spinner cn3;

    /**
     * Two cascading region lists for the tw layout, used when showBonus is true.
     */
    private AddressAdapter tw_1;
    private Spinner tw1;
    private AddressAdapter tw_2;
    private Spinner tw2;

    private LinearLayout cnChoose;
    private LinearLayout twChoose;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the image sources apart by
     * them, so they must differ from each other, from 0 used for the password screen, and from
     * 6709 used for the crop result.
     */
    private static final int PHOTO = 0x0063;
    private static final int CAMERA = 0x0042;
    /**
     * Where the camera was told to write its picture; it is kept on the activity because the
     * camera result intent is not used to find the file.
     */
    private Uri cameraUri;

    /**
     * Built in onCreate and used by setInfo for the avatar; the loading, empty-URL and failure
     * states all fall back to the default user icon.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private static final int CROP = 77;

    /**
     * Builds the screen and hooks up the listeners but loads no profile data; the widgets are only
     * filled once setOperationData runs.
     */
    @Override
    public void onCreate() {
        setContentView(R.layout.activity_user_edit);

        csActionBar = new CustomActionBar(getApplicationContext(), this);
        Toolbar actionbar = (Toolbar) findViewById(R.id.myActionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setCustomView(csActionBar.getView());
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        csActionBar.setTitle(R.string.userEdit);
        csActionBar.setStr(R.string.edit_submit);
        csActionBar.getStr().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeKB();
                // A pending emoji warning blocks submit; otherwise checkAddress puts adObject into
                // editObj under save_address before the request is built, so the address travels
                // with the other edits.
                if (!isHasEmoji()) {
                    if (checkAddress()) {
                        op.executeAction(new UserRequest(editObj));
                    }
                }
            }
        });

        userName = (EditText) findViewById(R.id.editUserName);
        userMail = (EditText) findViewById(R.id.editUserMail);
        userPhone = (EditText) findViewById(R.id.editUserPhone);
        userAD = (EditText) findViewById(R.id.txtAddress);
        userIdentity = (TextView) findViewById(R.id.txtIdentity);
        userAc = (TextView) findViewById(R.id.txtUserAc);

        userImg = (ImageView) findViewById(R.id.userImg);
        userNick = (EditText) findViewById(R.id.editNickName);
        nameHint = (TextView) findViewById(R.id.nameHint);
        mailHint = (TextView) findViewById(R.id.mailHint);
        phoneHint = (TextView) findViewById(R.id.phoneHint);
        nickHint = (TextView) findViewById(R.id.nicknameHint);

        userImg = (ImageView) findViewById(R.id.userImg);

        layerPW = (RelativeLayout) findViewById(R.id.pwLayout);
        layerPW.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserEditActivity.this, ChangePWActivity.class);
                // Request code 0 gets no branch of its own, but a result code of 102 from this
                // screen makes onActivityResult pass 102 on and close this activity too.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });


        layerIdentity = (RelativeLayout) findViewById(R.id.identityLayer);
        layerIdentity.setOnClickListener(new View.OnClickListener() {
            // Read once when the listener is created; index 6 marks the entry that opens free-text
            // entry, so the array must have at least seven items.
            String[] identitys = getResources().getStringArray(R.array.family_identity);

            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(UserEditActivity.this)
                        .setTitle(getString(R.string.create_id_choose)).setItems(identitys, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The match is by text, so any entry whose label equals item 6 also opens
                        // editIdentity; other choices go straight into userIdentity, whose watcher
                        // records family_title in editObj.
                        if (identitys[which].equals(identitys[6])) {
                            editIdentity();
                        } else {
                            userIdentity.setText(identitys[which]);
                        }
                    }
                }).create().show();
            }
        });

        mPhone = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mPhone);

        layerImg = (RelativeLayout) findViewById(R.id.imgLayer);
        layerImg.setOnClickListener(imgClickListener);

        cnChoose = (LinearLayout) findViewById(R.id.cnChoose);
        twChoose = (LinearLayout) findViewById(R.id.twChoose);

         /* imageLoader */
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_user_default)
                .showImageForEmptyUri(R.drawable.ic_user_default)
                .showImageOnFail(R.drawable.ic_user_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Registers this activity with Singleton as an excerpt; setOperationData is the IExcerpt
        // callback that supplies op.
        Singleton.addExcerpt(this, this);
    }

    /**
     * Offers the camera or the album as the avatar source; both results return to onActivityResult
     * and go through beginCrop before upload.
     */
    private View.OnClickListener imgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String[] choose = {getString(R.string.edit_img_camera), getString(R.string.edit_img_album)};
            AlertDialog dialog = new AlertDialog.Builder(UserEditActivity.this)
                    .setItems(choose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == 0) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                // The file name is the current time in milliseconds plus .jpg, in
                                // the external storage root, so each capture writes a new file.
                                File image = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
                                // Kept in the field so the CAMERA branch of onActivityResult can
                                // crop this file.
                                cameraUri = Uri.fromFile(image);

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                                startActivityForResult(intent, CAMERA);

                            } else if (which == 1) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intent, PHOTO);
                            }
                        }
                    }).create();
            dialog.show();
        }
    };

    /**
     * Stores op, fills the widgets from any cached profile, attaches the edit watchers, and asks
     * for fresh data with UserRequest(1), after which onUserLoad runs setInfo again. setInfo runs
     * before init here, so the first fill does not copy unchanged values into editObj.
     */
    @Override
    public void setOperationData(IOperationData opd) {
        this.op = opd;
        user = DrupalUserData.getData(op).getUserData();

        if (user != null) {
            setInfo();
        }

        init();
        op.executeAction(new UserRequest(1));
    }


    /**
     * 設定資料
     */
    private void setInfo() {

        // Info data
        userName.setText(user.optString("realname"));

        // Phone is shown only when phones is an object with a mobile key. Once init has attached
        // the watchers, as when onUserLoad calls setInfo, setText on these widgets also fires them
        // and copies the loaded values into editObj.
        if (user.optJSONObject("phones") != null) {

            if (user.optJSONObject("phones").has("mobile")) {
                userPhone.setText(user.optJSONObject("phones").optString("mobile"));
            }

        }

        // An empty nickname leaves the field as it was, so checkNickName fails and submit stays
        // disabled until one is typed.
        if (user.has("nickname") && user.optString("nickname").length() > 0) {
            userNick.setText(user.optString("nickname"));
        }
        userMail.setText(user.optString("mail"));

        // family must be an object here; its title becomes the identity text.
        if (user.has("family")) {
            userIdentity.setText(user.optJSONObject("family").optString("title"));
        }

        userAc.setText(user.optString("name"));

        // Recreated on every call, so region choices and address text entered since the last load
        // are dropped when onUserLoad refreshes the screen.
        adObject = new JSONObject();

        // Headimg
        if (user.optJSONObject("picture") != null) {
            imageLoader.displayImage(user.optJSONObject("picture").optString("full_url"), userImg, options);
        }

        // AD
        if (user.has("address")) {

            // Only the first entry of the address array is edited; an empty array yields null and
            // the copy below is skipped.
            originAD = user.optJSONArray("address").optJSONObject(0);

            if (originAD != null) {

                try {

                    // Only keys present in the stored address are copied; for example, without
                    // aid, no aid goes out with save_address.
                    if (originAD.has("aid")) {
                        adObject.put("aid", originAD.optString("aid"));
                    }

                    if (originAD.has("region_lv1")) {
                        adObject.put("region_lv1", originAD.optString("region_lv1"));
                    }

                    if (originAD.has("region_lv2")) {
                        adObject.put("region_lv2", originAD.optString("region_lv2"));
                    }

                    if (originAD.has("region_lv3")) {
                        adObject.put("region_lv3", originAD.optString("region_lv3"));
                    }

                    if (originAD.has("address")) {
                        adObject.put("address", originAD.optString("address"));
                        // This setText also runs the address watcher if init has already attached
                        // it, storing the same text into adObject again.
                        userAD.setText(originAD.optString("address"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        // temp_data holds just the placeholder entry, so every spinner starts with one choice at
        // position 0 until its parent's selection fills it.
        ArrayList<AddressData> temp_data = new ArrayList<AddressData>();
        ArrayList<AddressData> lv3 = new ArrayList<AddressData>();
        AddressData item = new AddressData();
        item.setName(getString(R.string.edit_ad_choose));
        temp_data.add(item);

        // showBonus picks the layout: two tw spinners rooted at region id 3409, or three cn
        // spinners rooted at region id 1. Only the chosen layout's spinners and adapters are
        // created, and the listener's comparisons against the other layout's spinners see null.
        if (DrupalUserData.getData(op).showBonus()) {

            cnChoose.setVisibility(View.GONE);
            twChoose.setVisibility(View.VISIBLE);

            tw1 = (Spinner) findViewById(R.id.tw1);
            tw2 = (Spinner) findViewById(R.id.tw2);

            tw_1 = new AddressAdapter(this, temp_data);
            tw1.setAdapter(tw_1);
            tw1.setSelection(0);
            tw1.setOnItemSelectedListener(spinnerGroupListener);

            tw_2 = new AddressAdapter(this, temp_data);
            tw2.setAdapter(tw_2);
            tw2.setSelection(0);
            tw2.setOnItemSelectedListener(spinnerGroupListener);

            AddressSqliteHelper myAddressHelper = new AddressSqliteHelper(this);
            myAddressHelper.openDatabase();
            ArrayList<AddressData> lv2 = myAddressHelper.regionQuery("3409");
            // The placeholder goes in front, so position 0 means nothing chosen and each queried
            // region sits one place after its query index.
            lv2.add(0, item);
            tw_1.updateList(lv2);

            // Restoring region_lv2 here fires spinnerGroupListener for tw1, which loads tw2 and
            // selects the saved region_lv3 if that id is in the new list.
            if (adObject.has("region_lv2")) {
                tw1.setSelection(tw_1.getRegionPosition(adObject.optString("region_lv2")));
            }

            // The helper is closed right after the query; each spinner selection opens its own.
            myAddressHelper.close();

        } else {

            cnChoose.setVisibility(View.VISIBLE);
            twChoose.setVisibility(View.GONE);

            cn1 = (Spinner) findViewById(R.id.cn1);
            cn2 = (Spinner) findViewById(R.id.cn2);
            cn3 = (Spinner) findViewById(R.id.cn3);

            cn_1 = new AddressAdapter(this, temp_data);
            cn1.setAdapter(cn_1);
            cn1.setSelection(0);
            cn1.setOnItemSelectedListener(spinnerGroupListener);

            cn_2 = new AddressAdapter(this, temp_data);
            cn2.setAdapter(cn_2);
            cn2.setSelection(0);
            cn2.setOnItemSelectedListener(spinnerGroupListener);

            cn_3 = new AddressAdapter(this, temp_data);
            cn3.setAdapter(cn_3);
            cn3.setSelection(0);
            cn3.setOnItemSelectedListener(spinnerGroupListener);

            AddressSqliteHelper myAddressHelper = new AddressSqliteHelper(this);
            myAddressHelper.openDatabase();
            ArrayList<AddressData> lv2 = myAddressHelper.regionQuery("1");
            lv2.add(0, item);
            cn_1.updateList(lv2);

            if (adObject.has("region_lv1")) {
                // Restoring region_lv1 starts the cascade: cn1's selection refills cn2 and
                // restores region_lv2, and that selection refills cn3 and restores region_lv3.
                cn1.setSelection(cn_1.getRegionPosition(adObject.optString("region_lv1")));
            }

            myAddressHelper.close();

        }

    }


    /**
     * Shared by all five spinners. It queries the children of the picked region, refills the next
     * spinner with the placeholder first, tries to reselect that level's saved id from adObject,
     * and records the picked id in adObject. tw1 and tw2 write region_lv2 and region_lv3, while
     * cn1, cn2 and cn3 write region_lv1 to region_lv3.
     */
    private AdapterView.OnItemSelectedListener spinnerGroupListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The placeholder entry is selectable too, so its region id is queried and stored like
            // any other.
            AddressData adData = (AddressData) parent.getSelectedItem();
            AddressSqliteHelper mADHelper = new AddressSqliteHelper(UserEditActivity.this);
            mADHelper.openDatabase();
            ArrayList<AddressData> lv2 = mADHelper.regionQuery(adData.getRegionId());
            ArrayList<AddressData> temp = new ArrayList<AddressData>();
            AddressData item = new AddressData();
            item.setName(getString(R.string.edit_ad_choose));

            // regionQuery may give null; only a real list gets the placeholder, and temp is the
            // fallback list holding just the placeholder.
            if (lv2 != null) {
                lv2.add(0, item);
            }

            temp.add(item);

            if (parent == tw1) {

                // A non-null list already holds the placeholder, so size > 0 holds whenever the
                // query returned a list, even one with no children.
                if (lv2 != null && lv2.size() > 0) {

                    tw_2.updateList(lv2);
                    // A position of -1 means the saved id is not among the children, and the
                    // placeholder at position 0 is selected instead.
                    if (tw_2.getRegionPosition(adObject.optString("region_lv3")) > -1) {
                        tw2.setSelection(tw_2.getRegionPosition(adObject.optString("region_lv3")));
                    } else {
                        tw2.setSelection(0);
                    }
                } else {
                    tw_2.updateList(temp);
                    tw2.setSelection(0);
                }

                // The id is stored after the child list is set up; any exception here is dropped.
                try {
                    adObject.put("region_lv2", adData.getRegionId());
                } catch (Exception e) {
                }


            } else if (parent == tw2) {

                try {
                    adObject.put("region_lv3", adData.getRegionId());
                } catch (Exception e) {
                }


            } else if (parent == cn1) {

                // Here the list needs more than the placeholder: a region with no children leaves
                // cn2 holding only the placeholder list.
                if (lv2 != null && lv2.size() > 1) {

                    cn_2.updateList(lv2);
                    if (cn_2.getRegionPosition(adObject.optString("region_lv2")) > -1) {
                        cn2.setSelection(cn_2.getRegionPosition(adObject.optString("region_lv2")));
                    } else {
                        cn2.setSelection(0);
                    }
                } else {
                    cn_2.updateList(temp);
                    cn2.setSelection(0);
                }

                try {
                    adObject.put("region_lv1", adData.getRegionId());
                } catch (Exception e) {
                }


            } else if (parent == cn2) {

                if (lv2 != null && lv2.size() > 0) {
                    cn_3.updateList(lv2);
                    if (cn_3.getRegionPosition(adObject.optString("region_lv3")) > -1) {
                        cn3.setSelection(cn_3.getRegionPosition(adObject.optString("region_lv3")));
                    } else {
                        cn3.setSelection(0);
                    }
                } else {
                    cn_3.updateList(temp);
                    cn3.setSelection(0);
                }

                try {
                    // cn2 writes region_lv2, the same key tw1 writes, because the cn layout has
                    // one level more.
                    adObject.put("region_lv2", adData.getRegionId());
                } catch (Exception e) {
                }


            } else if (parent == cn3) {

                try {
                    adObject.put("region_lv3", adData.getRegionId());
                } catch (Exception e) {
                }

            }

            // Closed after every selection, placeholder picks included.
            mADHelper.close();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * 儲存修改的資料
     */
    private void init() {

        // Replacing editObj discards earlier pending edits. The watchers are attached here rather
        // than in onCreate, so the values setInfo writes first do not count as edits.
        editObj = new JSONObject();

        // address goes into adObject, phones is wrapped as an object with mobile, and the other
        // keys go straight into editObj. Name, mail, phone and nickname also get focus listeners
        // that show or hide their hints.
        userAD.addTextChangedListener(new EditTextWatcher("address"));
        userIdentity.addTextChangedListener(new EditTextWatcher("family_title"));
        userName.addTextChangedListener(new EditTextWatcher("main_title"));
        userName.setOnFocusChangeListener(new EditTextFocusListener(EditTextFocusListener.NAME));
        userMail.addTextChangedListener(new EditTextWatcher("mail"));
        userMail.setOnFocusChangeListener(new EditTextFocusListener(EditTextFocusListener.MAIL));
        userPhone.addTextChangedListener(new EditTextWatcher("phones"));
        userPhone.setOnFocusChangeListener(new EditTextFocusListener(EditTextFocusListener.PHONE));
        userNick.addTextChangedListener(new EditTextWatcher("nickname"));
        userNick.setOnFocusChangeListener(new EditTextFocusListener(EditTextFocusListener.NICK));

    }

    /**
     * Copies a field's text into editObj or adObject under key as it changes, then removes spaces
     * from most fields. The key dialog serves only the identity input in editIdentity: it skips
     * storage and the emoji flag, and strips spaces from the EditText given to the second
     * constructor.
     */
    private class EditTextWatcher implements TextWatcher {

        /**
         * Set only by the two-argument constructor and used only for the dialog key.
         */
        private EditText et;
        private String key;

        public EditTextWatcher(String kY) {
            key = kY;
        }

        public EditTextWatcher(String kY, EditText eText) {
            key = kY;
            et = eText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            try {
                if (key.equals("phones")) {
                    // Phone is nested under mobile; an empty field still sends an empty mobile
                    // rather than removing phones.
                    editObj.put(key, new JSONObject().put("mobile", s));

                } else if (key.equals("address")) {

                    if (s.length() > 0) {
                        adObject.put(key, s);
                    } else {
                        // In org.json, put with a null value removes the key, so clearing the text
                        // drops address from adObject; the same holds for editObj below.
                        adObject.put(key, null);
                    }

                } else if (!key.equals("dialog")) {
                    if (s.length() > 0) {
                        editObj.put(key, s);

                    } else {
                        editObj.put(key, null);
                    }
                }
            } catch (Exception e) {
            }
            // Runs after every change, even when storing failed, so submit enablement follows the
            // current text.
            canUpdate();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing 0912 345 gives result 0912345. setText below re-enters this watcher
            // with the stripped text, which then equals its result, so the loop stops after one
            // pass.
            String result = s.toString().replaceAll(" ", "");

            if (!key.equals("dialog")) {
                // filterEmoji must run before isHasEmoji reads the outcome; only the field just
                // changed is checked, so the flag follows the latest edit.
                CommonFunction.filterEmoji(s.toString());
                hasEmoji = CommonFunction.isHasEmoji();
            }

            // nickname has no branch below and keeps its spaces.
            if (!s.toString().equals(result)) {
                if (key.equals("phones")) {
                    userPhone.setText(result);
                    // Moving the cursor to the end lets typing continue after the text is
                    // replaced.
                    userPhone.setSelection(result.length());

                } else if (key.equals("family_title")) {
                    // spaces are kept in the identity text
                } else if (key.equals("main_title")) {
                    userName.setText(result);
                    userName.setSelection(result.length());

                } else if (key.equals("mail")) {
                    userMail.setText(result);
                    userMail.setSelection(result.length());

                } else if (key.equals("address")) {
                    userAD.setText(result);
                    userAD.setSelection(result.length());

                } else if (key.equals("dialog")) {
                    et.setText(result);
                    et.setSelection(result.length());

                }
            }
        }
    }

    /**
     * Validates one field on each focus change. Gaining focus hides its hint; losing it shows a
     * not-filled or bad-format hint when the check fails. column picks which of the four fields,
     * by the constants below.
     */
    private class EditTextFocusListener implements View.OnFocusChangeListener {

        private int column = -1;
        public static final int NAME = 0;
        public static final int MAIL = 1;
        public static final int PHONE = 2;
        public static final int NICK = 3;

        public EditTextFocusListener(int cl) {
            column = cl;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (column) {
                case NAME: {
                    // checkName runs first and sets name, which the empty test below reads.
                    namePass = checkName();
                    if (hasFocus) {
                        nameHint.setVisibility(View.GONE);
                    } else {
                        if (namePass) {
                            nameHint.setVisibility(View.GONE);
                        } else {
                            if (name.length() <= 0) {
                                nameHint.setVisibility(View.VISIBLE);
                                nameHint.setText(getString(R.string.edit_hint_notFill));
                            } else {
                                nameHint.setVisibility(View.VISIBLE);
                                nameHint.setText(getString(R.string.edit_hint_formatNoCorrect));
                            }
                        }
                    }
                }
                break;
                case MAIL: {
                    mailPass = checkMail();
                    if (hasFocus) {
                        mailHint.setVisibility(View.GONE);
                    } else {
                        if (mailPass) {
                            mailHint.setVisibility(View.GONE);
                        } else {
                            if (mail.length() <= 0) {
                                //空白
                                mailHint.setVisibility(View.VISIBLE);
                                mailHint.setText(getString(R.string.edit_hint_notFill));
                            } else {
                                mailHint.setVisibility(View.VISIBLE);
                                mailHint.setText(getString(R.string.edit_hint_formatNoCorrect));
                            }
                        }
                    }
                }
                break;
                case PHONE: {
                    phonePass = checkPhone();
                    if (hasFocus) {
                        phoneHint.setVisibility(View.GONE);
                    } else {
                        if (phonePass) {
                            phoneHint.setVisibility(View.GONE);
                        } else {
                            // An empty phone passes checkPhone, so a failure here is always a
                            // format problem and needs no not-filled hint.
                            phoneHint.setVisibility(View.VISIBLE);
                            phoneHint.setText(getString(R.string.edit_hint_formatNoCorrect));
                        }
                    }
                }
                break;
                case NICK: {
                    nickPass = checkNickName();
                    if (hasFocus) {
                        nickHint.setVisibility(View.GONE);
                    } else {
                        if (nickPass) {
                            nickHint.setVisibility(View.GONE);
                        } else {
                            if (nick.length() <= 0) {
                                nickHint.setVisibility(View.VISIBLE);
                                nickHint.setText(getString(R.string.edit_hint_notFill));
                            } else {
                                nickHint.setVisibility(View.VISIBLE);
                                nickHint.setText(getString(R.string.edit_hint_formatNoCorrect));
                            }
                        }
                    }
                }
                break;
            }
            // Re-evaluates all four checks, not just this field's.
            canUpdate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs when the options menu is created, so submit starts enabled or disabled to match the
        // fields.
        canUpdate();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reacts to user data events while the screen is resumed. Registration follows onResume and
     * onPause, but is kept through a pause while the photo upload dialog is showing.
     */
    private DrupalUserData.UserListener userListener = new DrupalUserData.UserListener() {

        @Override
        public void onUserError(String error) {

        }

        @Override
        public void onUserLoad() {
            // onUserLoad refills every widget and resets adObject and the spinners through
            // setInfo.
            if (DrupalUserData.getData(op).getUserData() != null) {
                user = DrupalUserData.getData(op).getUserData();

                if (user != null) {
                    setInfo();
                }
            }
        }

        @Override
        public void userUpdate(boolean isSussess, String msg) {
            if (isSussess) {
                ImageToast.makeNormal(getApplicationContext(), R.string.edit_update_success);
            } else {
                // A failed update shows the server's message as given.
                ImageToast.makeNormal(getApplicationContext(), msg);
            }
        }

        @Override
        public void onNetError(String error) {

        }

        @Override
        public void changePhoto(boolean isSussess) {
            // Dismisses the upload dialog started in onActivityResult before telling the user the
            // outcome.
            stopLoading();

            if (isSussess) {
                ImageToast.makeNormal(getApplicationContext(), R.string.userImg_update_success);
            } else {
                ImageToast.makeNormal(getApplicationContext(), R.string.userImg_update_fail);
            }

        }

    };

    /**
     * Tracks registration, so repeated onResume calls add the listener once and onPause and
     * onDestroy remove it at most once.
     */
    private boolean listenerAdded;

    private void updateListener(boolean bln) {
        if (bln) {
            if (!listenerAdded) {
                Singleton.addListener(this, userListener);
                listenerAdded = true;
            }
        } else if (listenerAdded) {
            Singleton.removeListener(this, userListener);
            listenerAdded = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // diag is null before any upload; while its dialog shows, removal waits for onDestroy or a
        // later pause.
        if (diag == null || !diag.isShowing()) {
            updateListener(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener if onPause left it registered.
        updateListener(false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListener(true);
    }

    private boolean checkMail() {
        // Trims the text and stores it in mail; an empty field fails the pattern, so mail is
        // required.
        mail = userMail.getText().toString().trim();

        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();

    }

    private boolean checkPhone() {
        phone = userPhone.getText().toString().trim();

        // Empty passes. Otherwise 10 digits must match the tw pattern and 11 the cn one:
        // 0912345678 passes as 10 digits starting 09, and 13812345678 as 11 digits starting 138.
        // Any other length fails.
        return phone.length() == 0 || (phone.length() == 10 && isTWMobileNO(phone))
                || (phone.length() == 11 && isCNMobileNO(phone));
    }

    /**
     * CN
     */
    public static boolean isCNMobileNO(String mobiles) {
        // Prefixes 130 to 139, 15x except 154, 180 and 185 to 189, then exactly eight digits,
        // eleven characters in all; matches() requires the whole string to fit.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * TW
     */
    public static boolean isTWMobileNO(String mobiles) {
        // 09 followed by eight digits; with matches(), the string must be exactly these ten
        // characters.
        Pattern p = Pattern.compile("[0][9][0-9]{8}");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    private boolean checkName() {
        name = userName.getText().toString().trim();
        // Any non-blank name passes; the trimmed text is kept in name.
        return name.length() > 0;
    }

    private boolean checkNickName() {
        nick = userNick.getText().toString().trim();
        return nick.length() > 0;
    }

    private boolean checkAddress() {
        boolean isPass;

        // isPass is set true and never changed, so the method returns true and always writes
        // save_address. category 1 is added when adObject exists; when adObject is null, the put
        // with null leaves save_address out of editObj.
        isPass = true;

        if (isPass) {
            try {
                if (adObject != null) {
                    adObject.put("category", "1");
                }
                editObj.put("save_address", adObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isPass;
    }

    private void canUpdate() {

        namePass = checkName();
        mailPass = checkMail();
        phonePass = checkPhone();
        nickPass = checkNickName();

        if (csActionBar.getStr() != null) {
            // Submit is white and clickable only when all four checks pass, grey and disabled
            // otherwise. For example, a valid name, nickname and mail with phone 12345 keeps it
            // disabled, because 5 digits is neither 0, 10 nor 11.
            if (namePass && mailPass && phonePass && nickPass) {
                csActionBar.getStr().setTextColor(getResources().getColor(R.color.white));
                csActionBar.getStr().setEnabled(true);
            } else {
                csActionBar.getStr().setTextColor(Color.GRAY);
                csActionBar.getStr().setEnabled(false);
            }
        }

    }

    /**
     * 編輯身分
     */
    private void editIdentity() {

        // Opens a free-text identity dialog. OK applies the text to userIdentity only when it is
        // non-blank and free of emoji, and the family_title watcher then carries it into editObj.
        final MyDialog editDialog = new MyDialog(this);
        editDialog.setTitle(getString(R.string.create_id_other));

        final EditText editText = new EditText(this);

        editDialog.setView(editText);

        // The dialog key strips spaces as the user types but skips the emoji flag, so the emoji
        // check runs on OK instead.
        editText.addTextChangedListener(new EditTextWatcher("dialog", editText));

        editDialog.setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                closeKB();

                if (editText.getText().toString().trim().length() > 0) {

                    CommonFunction.filterEmoji(editText.getText().toString().trim());
                    // This local shadows the field, so the form-wide emoji flag is left untouched.
                    boolean hasEmoji = CommonFunction.isHasEmoji();

                    if (!hasEmoji) {

                        // The text is applied as typed; the watcher has already removed its
                        // spaces.
                        userIdentity.setText(editText.getText().toString());

                    } else {


                        MyDialog dialog = new MyDialog(UserEditActivity.this);
                        dialog.setMessage(getString(R.string.create_title_id) + "  " + getString(R.string.hasEmoji) + " !");
                        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                closeKB();
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show();


                    }

                } else {
                    // Blank input shows a toast and leaves the identity unchanged.
                    ImageToast.makeNormal(getApplicationContext(), R.string.edit_identity_empty);
                }

            }
        });

        editDialog.setNegativeButton(getString(android.R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeKB();
                    }
                });

        editDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // PHOTO is checked by data alone, so a pick that returns no intent does nothing. The
        // CAMERA branch checks RESULT_OK because the photo is in cameraUri, not in data.
        if (requestCode == PHOTO && data != null) {
            beginCrop(data.getData());
        } else if (requestCode == CAMERA && resultCode == RESULT_OK) {
            beginCrop(cameraUri);
        } else if (requestCode == 6709) {

            // Results under request code 6709 are read through Cropper: an OK result gives the
            // cropped file path.
            if (resultCode == RESULT_OK) {

                RTILog.e("path", Cropper.getOutput(data).getPath());

                File file = new File(Cropper.getOutput(data).getPath());

                if (file.exists()) {
                    // A non-cancelable progress dialog that only stopLoading dismisses, from
                    // changePhoto; while it shows, onPause keeps the listener registered.
                    diag = ProgressDialog.show(this, null, "上傳中...", false, false);

                    op.executeAction(new UserRequest(8, file));
                }

            } else if (resultCode == 404) {
                // Result code 404 carries the crop error, shown as a short toast.
                Toast.makeText(this, Cropper.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // Checked for every request code, so a 102 from the password screen is passed up and this
        // activity closes as well.
        if (resultCode == 102) {
            setResult(102);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 關閉鍵盤
     */
    private void closeKB() {
        // Without a focused view there is no window token, so nothing is hidden.
        if (this.getCurrentFocus() != null) {
            InputMethodManager im = (InputMethodManager) (this.getSystemService(Context.INPUT_METHOD_SERVICE));
            im.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 停止讀取
     */
    private void stopLoading() {
        // Does nothing when no upload dialog exists or it is already closed.
        if (diag != null && diag.isShowing()) {
            diag.dismiss();
        }
    }

    private void beginCrop(Uri source) {
        // A fixed file in the cache dir, overwritten by each crop; asSquare makes the output
        // square.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropImage.png"));
        new Cropper(source).output(outputUri).asSquare().start(this);
    }

    private boolean isHasEmoji() {

        // Returns the shared flag; when it is set, a non-cancelable notice is shown and the caller
        // aborts the submit.
        if (hasEmoji) {

            MyDialog dialog = new MyDialog(UserEditActivity.this);
            dialog.setMessage(getString(R.string.hasEmoji) + " !");
            dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();

            return true;
        }

        return false;
    }

    private String getGalleryPath() {
        return Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DCIM + "/"
                + System.currentTimeMillis() + ".jpg";
    }
}
