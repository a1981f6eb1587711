/*
 * Runs the screen for writing a new post: a title of at most two lines, body text, a hashtag
 * picked from a spinner, and an optional nickname, like-button label, location and photo. onCreate
 * binds the views, restores any photo state and fills the spinners, taking the starting hashtag,
 * nickname, title and serial id from the launching intent. Posting goes through
 * onOptionsItemSelected and submitPost. With a photo, UploadTask puts the scaled image into S3
 * under photoName before savePost writes the Parse Post; without one, savePost runs directly.
 * uploadStatus records which step failed, and finishPosting opens the new post and closes the
 * screen only while it is still 0.
 */
package app.honestly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mikepenz.iconics.view.IconicsImageView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.KeyDecoder;
import unnamed.LocationHelper;
import unnamed.Analytics;
import unnamed.SessionErrorHandler;
import unnamed.RulesDialogFragment;
import unnamed.AppHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The activity keeps the draft's state across the picker, upload and save callbacks; ButterKnife
 * fills the annotated view fields in onCreate.
 */
public class AddActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.post_hashtag)
    Spinner mPostHashtag;

    @BindView(R.id.alert)
    TextView mAlert;

    @BindView(R.id.post_text)
    EditText mPostText;

    @BindView(R.id.post_image)
    ImageView mPostImage;

    @BindView(R.id.hashtag)
    TextView mHashtag;

    @BindView(R.id.add_photo)
    ImageView mAddPhoto;

    @BindView(R.id.rl)
    RelativeLayout mRl;

    @BindView(R.id.title)
    EditText mTitle;

    @BindView(R.id.nickname_spinner)
    Spinner mSignature;

    @BindView(R.id.location)
    IconicsImageView mLocationImage;

    @BindView(R.id.show_hint)
    TextView mShowHint;

    @BindView(R.id.like_spinner)
    Spinner mLikeSpinner;

    @BindView(R.id.ll)
    LinearLayout mLl;

    @BindView(R.id.horizontal_line)
    View mHorizontalLine;

    /**
     * Created only when there are nicknames to offer; otherwise the nickname spinner is hidden.
     */
    private NicknameAdapter nicknameAdapter;
    private LikeAdapter likeAdapter;

    /**
     * Nickname chosen in the spinner; null while the prompt at position 0 is selected, and
     * savePost then writes no nickname.
     */
    MyApplication.StringPair selectedNickname;

    /**
     * True when the last picked image came from a camera rather than from the gallery; it is sent
     * with the post as isCamera.
     */
    private boolean isCamera;
    /**
     * Image to load and upload: photoUri for a camera shot, the returned content URI for a gallery
     * pick.
     */
    private Uri selectedImageUri;
    /**
     * File name made by createPhotoFile. It is also the S3 object key and the tail of imageUrl,
     * and while it is non-null submitPost takes the upload path.
     */
    private String photoName;
    private Uri photoUri;

    /**
     * Values from before the last createPhotoFile call, restored when the picker is cancelled.
     */
    private String previousPhotoName;
    private Uri previousPhotoUri;
    /**
     * Null until onCreateOptionsMenu runs, so the body-text watcher checks it before changing
     * visibility.
     */
    private MenuItem postMenuItem;

    /**
     * Id of the Post this one continues in a serial, read from the intent; null for a standalone
     * post.
     */
    private String serialId;

    /**
     * Set in onCreate; savePost measures the writing time from it.
     */
    public static Long startTime = null;

    private Context context;

    /**
     * 0 while the flow is fine, 1 after a failed image upload, 2 after a failed save;
     * finishPosting closes the screen only on 0.
     */
    private int uploadStatus;
    /**
     * Object id of the saved post, set only after a successful save.
     */
    private String postId;

    private UploadTask uploadTask;
    private ProgressDialog progressDialog;

    /**
     * savePost attaches a location only while this is true; setLocationEnabled keeps the icon tint
     * in step with it.
     */
    private boolean locationEnabled = false;
    private HashtagAdapter hashtagAdapter;

    /**
     * Set to true only after the adapter has been filled, so a failed request leaves it false and
     * the next tap on mHashtag tries again.
     */
    private boolean hashtagsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        ButterKnife.bind(this);

        serialId = getIntent().getStringExtra("serialId");

        // The static start time is reset each time the screen is created, so savePost's elapsed
        // time counts from here.
        startTime = Calendar.getInstance().getTimeInMillis();

        // A last known location turns the location toggle on from the start.
        if (MyApplication.lastLocation != null) {
            setLocationEnabled(true);
        }

        // Keeps the title to at most two lines: an edit that produces a third line is undone by
        // restoring the last accepted text.
        mTitle.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private String lastText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cursor position before the edit, used to put the cursor back after a rejected
                // edit.
                selectionStart = mTitle.getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener removes itself while it rewrites the text, because setText would
                // otherwise call afterTextChanged again from inside this call.
                mTitle.removeTextChangedListener(this);

                if (mTitle.getLineCount() > 2) {
                    mTitle.setText(lastText);

                    // The restored text can be shorter than the old cursor position, so the
                    // position is clamped to its length before setSelection.
                    if (selectionStart > mTitle.length()) {
                        selectionStart = mTitle.length();
                    }

                    mTitle.setSelection(selectionStart);
                } else {
                    // Only accepted text is remembered, so lastText holds the most recent version
                    // that fit in two lines.
                    lastText = mTitle.getText().toString();
                }

                mTitle.addTextChangedListener(this);
            }
        });

        // The intent's title is added on a later UI-thread turn, after the view is attached, one
        // character at a time. Each character therefore passes through the two-line watcher, which
        // rejects any character that would start a third line.
        mTitle.post(new Runnable() {
            @Override
            public void run() {
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    for (int i = 0; i < title.length(); i++) {
                        mTitle.append(title.substring(i, i + 1));
                    }
                }
            }
        });

        mPostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The post action is shown when the body has text and hidden when it is empty;
                // before the menu exists there is nothing to change.
                if (postMenuItem != null) {
                    if (s.toString().length() > 0) {
                        postMenuItem.setVisible(true);
                    } else {
                        postMenuItem.setVisible(false);
                    }
                }
            }
        });

        mPostText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                // Enter pressed at the very end of the body appends a newline and a space and puts
                // the cursor between them: "abc" becomes five characters with the cursor at 4. The
                // event is consumed only in that case, so Enter elsewhere is handled normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (mPostText.getSelectionStart() == mPostText.length()) {
                            mPostText.append("\n ");
                            mPostText.setSelection(mPostText.getText().toString().length() - 1);
                            result = true;
                        }
                    }
                }

                return result;
            }
        });

        // The up button arrives as android.R.id.home in onOptionsItemSelected, where it cancels
        // the draft.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "UserData", MODE_PRIVATE);

        // Until the rules flag is stored as true, a dialog that back or an outside touch cannot
        // dismiss is shown over the screen.
        boolean acceptRules20160419 = sharedPreferences.getBoolean("acceptRules20160419", false);

        // chua dong y quy tac
        if (!acceptRules20160419) {
            DialogFragment newFragment = RulesDialogFragment.newInstance();
            newFragment.setCancelable(false);
            newFragment.show(getFragmentManager(), "dialog");
        }

        // Reads back the photo state from onSaveInstanceState. Those keys are written only when
        // photoUri was set, so an absent key leaves photoUri and photoName null and isCamera
        // false.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("OUTPUT_FILE_URI") != null) {
                photoUri = Uri.parse(savedInstanceState.getString("OUTPUT_FILE_URI"));
            } else {
                photoUri = null;
            }
            photoName = savedInstanceState.getString("CURRENT_PHOTO_NAME");
            if (savedInstanceState.getString("SELECTED_IMAGE_URI") != null) {
                selectedImageUri = Uri.parse(savedInstanceState.getString("SELECTED_IMAGE_URI"));
            }
            isCamera = savedInstanceState.getBoolean("IS_CAMERA");
        } else {
            selectedImageUri = null;
            photoUri = null;
            photoName = null;
        }

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null && "".equals(currentUser.getString("decidedCountry"))) {
            // The like-label row and its divider also need the app-wide custom button text flag to
            // be on.
            if (MyApplication.customizedButtonTextEnabled) {
                mLl.setVisibility(View.VISIBLE);
                mHorizontalLine.setVisibility(View.VISIBLE);
            }
        }

        // The hashtag spinner is set up first; its loader may already select the hashtag named in
        // the intent.
        setupHashtagSpinner();

        setupPostInput();
        setupAddPhotoButton();

        setupNicknameSpinner();
        setupLikeSpinner();

        setupSerialToolbar();
    }

    /**
     * A serial post gets its own title and a green toolbar. The status bar colour call exists only
     * from Lollipop on, so older devices keep the default status bar.
     */
    private void setupSerialToolbar() {
        if (serialId != null) {
            getSupportActionBar().setTitle(context.getString(R.string.title_activity_add_serial));
            mToolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_background_green));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.color_background_green));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Photo state is saved only once a capture file has been planned; without one, none of
        // these keys is written.
        if (photoUri != null) {
            savedInstanceState.putString("OUTPUT_FILE_URI", photoUri.toString());
            savedInstanceState.putString("CURRENT_PHOTO_NAME", photoName);
            if (selectedImageUri != null) {
                savedInstanceState.putString("SELECTED_IMAGE_URI", selectedImageUri.toString());
            }
            savedInstanceState.putBoolean("IS_CAMERA", isCamera);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fills the like-label spinner from LikeAdapter's fixed labels; position 0 means no custom
     * label in savePost.
     */
    private void setupLikeSpinner() {
        likeAdapter = new LikeAdapter(this, android.R.layout.simple_spinner_dropdown_item);

        mLikeSpinner.setAdapter(likeAdapter);
    }

    private void setupNicknameSpinner() {
        // With no nicknames the spinner is hidden and no adapter is made, so selectedNickname
        // stays null.
        if (MyApplication.nicknames == null || MyApplication.nicknames.size() == 0) {
            mSignature.setVisibility(View.GONE);
            return;
        }

        nicknameAdapter = new NicknameAdapter(this, android.R.layout.simple_spinner_dropdown_item);

        // A prompt entry sits at position 0, so adapter position n holds nicknames entry n - 1.
        nicknameAdapter.addNickname(new MyApplication.StringPair(getString(R.string.select_nickname), null));

        for (MyApplication.StringPair stringPair : MyApplication.nicknames) {
            nicknameAdapter.addNickname(stringPair);
        }
        mSignature.setAdapter(nicknameAdapter);
        mSignature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: selecting position 3 picks nicknames.get(2).
                if (position == 0) {
                    selectedNickname = null;
                } else {
                    selectedNickname = MyApplication.nicknames.get(position - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Preselects the nickname whose key equals the intent's nickname extra, adding 1 for the
        // prompt, so a match at index 2 moves the spinner to position 3. When the extra is absent,
        // no key matches and the prompt stays selected.
        for (int i = 0; i < MyApplication.nicknames.size(); i++) {
            MyApplication.StringPair nickname = MyApplication.nicknames.get(i);
            if (nickname.key.equals(getIntent().getStringExtra("nickname"))) {
                mSignature.setSelection(i + 1);
                break;
            }
        }
    }

    /**
     * The adapter starts with only the prompt at position 0, which onOptionsItemSelected treats as
     * no hashtag chosen.
     */
    private void setupHashtagSpinner() {
        hashtagAdapter = new HashtagAdapter(this, android.R.layout.simple_spinner_dropdown_item);
        hashtagAdapter.addPlainItem(getString(R.string.select_article_hashtag));
        mPostHashtag.setAdapter(hashtagAdapter);

        // mHashtag acts as the visible face of the spinner. A tap loads the list if that has not
        // happened yet, then opens the spinner's dropdown.
        mHashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHashtags();

                mPostHashtag.performClick();
            }
        });

        mPostHashtag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // The prompt is told apart from real entries by comparing labels.
                if (hashtagAdapter.getItem(position).equals(getString(R.string.select_article_hashtag))) {
                    BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(AddActivity.this, R.drawable.ic_arrow_drop_down_black_24dp);
                    Bitmap bi = icon.getBitmap();
                    int densityDpi = getResources().getDisplayMetrics().densityDpi;
                    // The arrow is scaled in proportion to screen density, 50 pixels at 480 dpi;
                    // at 240 dpi it becomes 25 by 25 pixels.
                    int iconWidth = 50 * densityDpi / 480;
                    int iconHeight = 50 * densityDpi / 480;
                    Bitmap biResized = Bitmap.createScaledBitmap(bi, iconWidth, iconHeight, true);
                    icon = new BitmapDrawable(getResources(), biResized);

                    mHashtag.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                    mShowHint.setVisibility(View.GONE);
                } else {
                    mHashtag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    // Reads the optional hint from the entry's ParseObject. A non-empty hint
                    // becomes an underlined link that shows it in a dialog; otherwise the link is
                    // hidden.
                    final String hint = hashtagAdapter.parseObjects.get(position).getString("hint");
                    if (hint != null && hint.length() != 0) {
                        mShowHint.setVisibility(View.VISIBLE);
                        mShowHint.setPaintFlags(mShowHint.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                        mShowHint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!((Activity) context).isFinishing()) {
                                    TextView textView = (TextView) new AlertDialog.Builder(context)
                                        .setTitle(null)
                                        .setMessage(hint)
                                        .setPositiveButton(getString(R.string.OK), null)
                                        .show()
                                        .findViewById(android.R.id.message);
                                    // The message view is looked up after show() so its line
                                    // spacing can be widened to 1.4 times.
                                    textView.setLineSpacing(0, 1.4f);
                                }
                            }
                        });
                    } else {
                        mShowHint.setVisibility(View.GONE);
                    }
                }

                // The face text mirrors whichever label is selected, the prompt included.
                mHashtag.setText(hashtagAdapter.getItem(position));

                // Show alert when users has not chosen this hashtag
                if (hashtagAdapter.parseObjects.get(position) != null && !hashtagAdapter.inUserHashtags.get(position)) {
                    mAlert.setText(context.getString(R.string.hashtag_not_chosen_warning, hashtagAdapter.getItem(position)));
                    mAlert.setVisibility(View.VISIBLE);
                } else {
                    mAlert.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        loadHashtags();
    }

    /**
     * Fills the hashtag adapter once per screen. It uses the app-wide cache when one exists;
     * otherwise it calls the getHashtags cloud function, whose result then becomes the cache. Both
     * paths rebuild the list with the prompt first and then select the hashtag named in the
     * intent's hashtag extra.
     */
    private void loadHashtags() {
        if (!hashtagsLoaded) {
            if (MyApplication.hashtagsCached) {
                // Clearing and re-adding the prompt keeps position 0 as the prompt and keeps the
                // adapter's parallel lists the same length.
                hashtagAdapter.clear();
                hashtagAdapter.addPlainItem(getString(R.string.select_article_hashtag));

                for (Map item : MyApplication.cachedHashtags) {
                    hashtagAdapter.addFromMap(item);
                }

                hashtagsLoaded = true;

                for (int i = 0; i < hashtagAdapter.getCount(); i++) {
                    ParseObject selected = hashtagAdapter.getParseObject(i);

                    // Only rows that carry a ParseObject are compared, by their hashtag field.
                    if (selected != null && selected.getString("hashtag").equals(getIntent().getStringExtra("hashtag"))) {
                        mPostHashtag.setSelection(i);
                        return;
                    }
                }
            } else {
                // Options sent to the cloud function, with purpose marking this request as coming
                // from the add screen.
                HashMap<String, Object> params = new HashMap<>();
                params.put("withCollection", true);
                params.put("withUserHashtags", true);
                params.put("purpose", "add");

                Crashlytics.log("");

                ParseCloud.callFunctionInBackground("getHashtags", params, new FunctionCallback<ArrayList<Map>>() {
                    @Override
                    public void done(ArrayList<Map> result, ParseException e) {
                        handleResult(result, e);
                    }

                    public void handleResult(ArrayList<Map> result, ParseException e) {
                        if (e == null) {
                            MyApplication.hashtagsCached = true;
                            MyApplication.cachedHashtags = result;

                            hashtagAdapter.clear();
                            hashtagAdapter.addPlainItem(getString(R.string.select_article_hashtag));

                            for (Map item : result) {
                                hashtagAdapter.addFromMap(item);
                            }

                            hashtagsLoaded = true;

                            for (int i = 0; i < hashtagAdapter.getCount(); i++) {
                                // This path compares every row's label, collection headings
                                // included.
                                if (hashtagAdapter.getItem(i).equals(getIntent().getStringExtra("hashtag"))) {
                                    mPostHashtag.setSelection(i);
                                    return;
                                }
                            }
                        } else {
                            // On failure hashtagsLoaded stays false, so a later tap on mHashtag
                            // repeats the request. The indefinite snackbar's OK action does
                            // nothing beyond dismissing it.
                            SessionErrorHandler.handleParseError(AddActivity.this, e);

                            AppHelper.logError(e);

                            if (!isFinishing()) {
                                Snackbar snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), context.getString(R.string.server_is_bad), Snackbar.LENGTH_INDEFINITE).setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                        }
                                    }).setActionTextColor(Color.GREEN);
                                snackbar.show();
                            }
                        }
                    }
                });
            }
        }
    }

    private void setupPostInput() {
        // Tapping anywhere in the surrounding layout focuses the body and asks for the soft
        // keyboard.
        mRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPostText.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mPostText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        ParseUser currentUser = ParseUser.getCurrentUser();
        String decidedCountry = currentUser.getString("decidedCountry");

        if (decidedCountry != null) {
            if (decidedCountry.equals("")) {
                mPostText.setText("");
            } else if (decidedCountry.equals("")) {
                mPostText.setText("");
            } else if (decidedCountry.equals("")) {
                mPostText.setText("Honestly... ");
            }
        }

        // Moves the cursor to the end of any prefilled body text.
        mPostText.setSelection(mPostText.getText().length());
    }

    private void setupAddPhotoButton() {
        mAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(context, "add_photo");

                // Determine Uri of camera image to save.
                createPhotoFile();

                // One explicit capture intent is made for each camera activity found, and each is
                // told to write into photoUri, so a shot lands in the file just planned.
                final List<Intent> cameraIntents = new ArrayList<>();
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = getPackageManager();
                final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    cameraIntents.add(intent);
                }

                final Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                // The gallery request is the chooser's main intent and the camera intents are
                // added as extra initial choices, so one dialog offers both. The result returns
                // under request code 999.
                final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_source));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

                startActivityForResult(chooserIntent, 999);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                Analytics.logEvent(context, "add_photo_ok");

                // A null result Intent or a capture action is counted as a camera result.
                isCamera = (data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()));

                // For the camera, the image is the planned file. For the gallery it is the
                // returned URI, while photoName keeps the newly made name and still serves as the
                // upload key.
                selectedImageUri = isCamera ? photoUri : data.getData();

                if (selectedImageUri != null) {
                    try {
                        mPostImage.setVisibility(View.VISIBLE);
                        // The placeholder is shown centred while Picasso loads; on success the
                        // image switches to centre-crop at full opacity.
                        mPostImage.setScaleType(ImageView.ScaleType.CENTER);

                        Picasso
                                .with(context)
                                .load(selectedImageUri)
                                .placeholder(R.drawable.loading)
                                .into(mPostImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        mPostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        mPostImage.setAlpha(1f);
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });

                    } catch (Exception ex) {
                        AppHelper.logError(ex);
                    }
                }
            } else {
                Analytics.logEvent(context, "add_photo_cancel");

                // Cancelling undoes createPhotoFile, so an earlier photo stays in effect. If there
                // was none, photoName returns to null and the post goes out without an image.
                photoName = previousPhotoName;
                photoUri = previousPhotoUri;
            }
        } else if (requestCode == 123) {
            // Back from LocationSettingActivity, the toggle follows the saved locationSetting: on
            // only when it equals 1.
            if (resultCode == RESULT_OK) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int locationSetting = prefs.getInt("locationSetting", 0);
                if (locationSetting == 1) {
                    setLocationEnabled(true);
                } else {
                    setLocationEnabled(false);
                }
            }
        }
    }

    /**
     * Plans a new photo file. It backs up the current name and URI for a cancel, makes a random
     * img_<uuid>.jpg name in a folder under the public Pictures directory, and points photoUri at
     * it as a file URI. Only the folder is created here; a camera app writes the file itself.
     */
    private File createPhotoFile() {
        previousPhotoName = photoName;
        previousPhotoUri = photoUri;

        photoName = "img_" + UUID.randomUUID().toString() + ".jpg";

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES + File.separator + "Honestly" + File.separator);
        mediaStorageDir.mkdirs();

        File photoFile = new File(mediaStorageDir, photoName);
        photoUri = Uri.fromFile(photoFile);

        return photoFile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        // Kept so the body-text watcher can show or hide the post action.
        postMenuItem = menu.findItem(R.id.action_post);
        return true;
    }

    /**
     * Builds the Post object from the current inputs and saves it in the background; when an image
     * was chosen, it runs only after UploadTask has stored the file.
     */
    private void savePost() {

        final ParseObject post = ParseObject.create("Post");
        // Example: 90 seconds over 30 characters gives 3 seconds per character. Integer division
        // gives 0 for 10 seconds over 40 characters, and an empty body divides by 1 instead of 0.
        final long elapsedSeconds = (Calendar.getInstance().getTimeInMillis() - startTime) / 1000;

        post.put("timeInSecond", elapsedSeconds);

        int charCount = mPostText.getText().length();
        post.put("secondsPerChar", elapsedSeconds / (charCount == 0 ? 1 : charCount));

        post.put("user", ParseUser.getCurrentUser());
        post.put("text", mPostText.getText().toString());
        post.put("title", mTitle.getText().toString());

        // onOptionsItemSelected refuses position 0, so this is the ParseObject of the selected
        // entry.
        ParseObject hashtag = hashtagAdapter.getParseObject(mPostHashtag.getSelectedItemPosition());
        post.put("hashtag", hashtag);

        if (mLikeSpinner.getSelectedItemPosition() > 0) {
            post.put("customizedButtonText", likeAdapter.getItem(mLikeSpinner.getSelectedItemPosition()));
        }
        post.put("likesCount", 0);
        post.put("commentsCount", 0);

        if (serialId != null) {
            // The serial is stored as a pointer to an existing Post built from its id alone.
            post.put("serialId", ParseObject.createWithoutData("Post", serialId));
        }

        if (selectedNickname != null) {
            post.put("nickname", selectedNickname.key);
            post.put("nicknameColor", selectedNickname.value);
        }

        if (locationEnabled) {
            post.put("location", LocationHelper.getInstance().getLocation());
        }

        // The URL path uses the same bucket and key as UploadTask's putObject, so it addresses the
        // uploaded file.
        if (photoName != null) {

            // The storage's address is a setting (system property "honestly.s3url"); the URL below is its default.
            post.put("imageUrl", System.getProperty("honestly.s3url", "https://s3.amazonaws.com/") + "nearby.photo/" + photoName);
            post.put("isCamera", isCamera);
        }

        post.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                handleSave(e);
            }

            public void handleSave(ParseException exception) {
                // On failure the error message is parsed as JSON with a code field. Code 400 shows
                // the banned message; any other code, or a message that is not JSON, shows the
                // generic server error. uploadStatus 2 then keeps finishPosting from closing the
                // screen.
                if (exception != null) {
                    SessionErrorHandler.handleParseError(AddActivity.this, exception);

                    uploadStatus = 2;

                    AppHelper.logError(exception);

                    try {
                        JSONObject object = new JSONObject(exception.getMessage());

                        int code = object.getInt("code");

                        if (!((Activity) context).isFinishing()) {
                            if (code == 400) {
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.banned_error_message))
                                        .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.server_is_bad))
                                        .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        if (!((Activity) context).isFinishing()) {
                            new AlertDialog.Builder(context)
                                    .setMessage(context.getString(R.string.server_is_bad))
                                    .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else {
                    // On success the user's country goes into the Write Post event, and the object
                    // id is kept for the detail screen.
                    ParseUser user = ParseUser.getCurrentUser();
                    String decidedCountry = user.getString("decidedCountry");

                    AppHelper.visitBitlyLink("new-honestly-write-post");
                    AppHelper.visitSnipLiLink("honestly-android-post");

                    Answers.getInstance().logCustom(new CustomEvent("Write Post")
                            .putCustomAttribute("country", decidedCountry));

                    if (decidedCountry != null && (decidedCountry.equals("") ||
                            decidedCountry.equals("") ||
                            decidedCountry.equals(""))) {
                        AppHelper.visitBitlyLink("new-honestly-write-post-" + decidedCountry);
                        AppHelper.visitSnipLiLink("honestly-android-post-" + decidedCountry);
                    }

                    postId = post.getObjectId();
                }

                // Called on both paths so the progress dialog is dismissed either way.
                finishPosting();
            }
        });
    }

    /**
     * Resets the status, shows an indeterminate progress dialog, then takes the upload path or
     * saves directly; finishPosting dismisses the dialog at the end of either path.
     */
    private void submitPost() {
        Analytics.logEvent(context, "write_post_done");

        uploadStatus = 0;
        progressDialog = ProgressDialog.show(this, null, null, true);

        if (photoName != null) {
            // The planned file is announced to the media scanner so a camera photo can appear in
            // the gallery.
            scanPhotoFile();

            uploadTask = new UploadTask();
            uploadTask.execute();
        } else {
            savePost();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Analytics.logEvent(context, "write_post_cancel");

            finish();

            return true;
        }

        if (id == R.id.action_post) {
            // Posting needs a hashtag other than the prompt. With a photo, the user must first
            // confirm the policy dialog, and cancel leaves the draft as it is.
            if (mPostHashtag.getSelectedItemPosition() == 0) {
                if (!((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context)
                        .setTitle(null)
                        .setMessage(getString(R.string.forget_article_hashtag))
                        .setPositiveButton(getString(R.string.OK), null)
                        .show();
                }
            } else {
                if (photoName != null) {
                    if (!((Activity) context).isFinishing()) {
                        new AlertDialog.Builder(context)
                            .setTitle(null)
                            .setMessage(getString(R.string.policy_confirmation))
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    submitPost();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    }
                } else {
                    submitPost();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void finishPosting() {
        // Does nothing once the activity is finishing. Otherwise the progress dialog is dismissed,
        // but the screen closes with RESULT_OK only while uploadStatus is 0; after a failure the
        // user stays on the draft and can post again.
        if (!((Activity) context).isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (uploadStatus == 0) {
                if (postId != null) {
                    Intent detailIntent = new Intent(context, DetailActivity.class);

                    // The detail screen is asked to find the new post by id and not to scroll to
                    // the bottom.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("goToBottom", false);
                    bundle.putString("postIdToFind", postId);

                    detailIntent.putExtras(bundle);
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(detailIntent);
                }

                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void scanPhotoFile() {
        // Broadcasts photoUri to the media scanner.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(photoUri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * null toggles the current state; true or false sets it directly. The icon is tinted with the
     * primary colour when on and light grey when off.
     */
    public void setLocationEnabled(Boolean locationEnabled) {
        if (locationEnabled != null) {
            this.locationEnabled = locationEnabled;
        } else {
            this.locationEnabled = !this.locationEnabled;
        }

        if (this.locationEnabled) {
            mLocationImage.setColorRes(R.color.color_primary);
        } else {
            mLocationImage.setColorRes(R.color.md_grey_300);
        }
    }

    @OnClick(R.id.location)
    public void onClickLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int locationSetting = prefs.getInt("locationSetting", 0);
        if (locationSetting != 1) {
            Intent intent = new Intent(context, LocationSettingActivity.class);
            startActivityForResult(intent, 123);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        } else {
            setLocationEnabled(null);
        }
    }

    /**
     * Spinner adapter over StringPair entries. Each row shows the key, and a non-empty value is
     * parsed with Color.parseColor as the text colour.
     */
    static class NicknameAdapter extends ArrayAdapter {
        private final LayoutInflater inflater;
        private Context context;

        @SuppressWarnings("unchecked")
        @Override
        public void add(Object object) {
            // A plain add goes through addNickname, which calls the superclass add directly, so
            // the two never call each other in a loop.
            addNickname((MyApplication.StringPair) object);
        }

        public NicknameAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void addNickname(MyApplication.StringPair item) {
            super.add(item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use the same views as the closed spinner.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; each call inflates a fresh row.
            View result = null;

            // Position 0 is the prompt, drawn with the scaled drop-down arrow on the left. Later
            // rows are underlined names with a pen icon on the right, and three trailing spaces
            // keep the icon apart from the name.
            if (position == 0) {
                result = inflater.inflate(R.layout.nickname_spinner_item, parent, false);
                TextView textView = (TextView) result.findViewById(R.id.text);

                textView.setText(((MyApplication.StringPair)getItem(position)).key);
                if (((MyApplication.StringPair) getItem(position)).value.length() > 0) {
                    textView.setTextColor(Color.parseColor(((MyApplication.StringPair) getItem(position)).value));
                }

                BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_black_24dp);
                Bitmap bi = icon.getBitmap();
                int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
                int iconWidth = 50 * densityDpi / 480;
                int iconHeight = 50 * densityDpi / 480;
                Bitmap biResized = Bitmap.createScaledBitmap(bi, iconWidth, iconHeight, true);
                icon = new BitmapDrawable(context.getResources(), biResized);

                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                result = inflater.inflate(R.layout.nickname_spinner_item, parent, false);
                TextView textView = (TextView) result.findViewById(R.id.text);

                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.pen_tip), null);
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                textView.setText(((MyApplication.StringPair)getItem(position)).key + "   ");
                if (((MyApplication.StringPair) getItem(position)).value.length() > 0) {
                    textView.setTextColor(Color.parseColor(((MyApplication.StringPair) getItem(position)).value));
                }
            }

            return result;
        }
    }

    /**
     * Fixed like-button labels, added in array order. Position 0 is the unselected state shown
     * with the drop-down arrow, and savePost sends a label only for later positions.
     */
    static class LikeAdapter extends ArrayAdapter<String> {

        String[] labels = new String[] {
                "", "拍拍", "",
                "", "",
                "", "",
                "", "",
                "", "哺哺哺",
                "",""};
        private Context context;

        public LikeAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            for(int i=0;i<labels.length;i++) {
                add(labels[i]);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new centred 14sp TextView; the dropdown still uses ArrayAdapter's
            // own view for the resource passed in.
            TextView result = new TextView(context);
            result.setTextSize(14);
            result.setTextColor(ContextCompat.getColor(context, R.color.color_text));
            result.setGravity(Gravity.CENTER);
            result.setText(getItem(position));
            result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (position == 0) {
                BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_black_24dp);
                Bitmap bi = icon.getBitmap();
                int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
                int iconWidth = 50 * densityDpi / 480;
                int iconHeight = 50 * densityDpi / 480;
                Bitmap biResized = Bitmap.createScaledBitmap(bi, iconWidth, iconHeight, true);
                icon = new BitmapDrawable(context.getResources(), biResized);
                result.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            return result;
        }
    }

    /**
     * Uploads the scaled chosen image off the main thread, then, on the main thread, either saves
     * the post or reports the failure.
     */
    class UploadTask extends AsyncTask<Void, Void, Void> {

        private UploadTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return uploadImage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadDone(result);
        }

        protected Void uploadImage(Void... params) {
            try {
                // The chosen image is loaded scaled through AppHelper, and the stream's
                // available() count is given as the content length.
                InputStream inputStream = AppHelper.loadScaledImage(getBaseContext(), selectedImageUri);

                ObjectMetadata meta = new ObjectMetadata();
                meta.setContentLength(inputStream.available());

                // Credentials come from a Cognito credentials provider in the AP_NORTHEAST_1
                // region. Path-style access puts the bucket name in the URL path, the same form
                // savePost builds for imageUrl.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        KeyDecoder.decode(""),
                        Regions.AP_NORTHEAST_1);

                AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);

                S3ClientOptions options = S3ClientOptions.builder().setPathStyleAccess(true).build();
                s3.setS3ClientOptions(options);

                // The object key is photoName, which savePost also appends to imageUrl.
                s3.putObject(new PutObjectRequest("nearby.photo", photoName, inputStream, meta));

            } catch (Exception ex) {
                AppHelper.logError(ex);

                // Any exception while loading or uploading ends here and marks the upload as
                // failed; AsyncTask makes this write visible to onPostExecute.
                uploadStatus = 1;
            }

            return null;
        }

        protected void onUploadDone(Void result) {
            // On failure finishPosting only dismisses the progress dialog, because uploadStatus is
            // not 0; the error dialog follows if the screen is still open.
            if (uploadStatus == 0) {
                savePost();
            } else {
                finishPosting();
                if (!isFinishing()) {
                    new AlertDialog.Builder(context).setMessage(getString(R.string.server_is_bad)).setPositiveButton(getString(R.string.OK), null).show();
                }
            }
        }
    }

    /**
     * Keeps three lists index for index: the labels inside ArrayAdapter, parseObjects and
     * inUserHashtags. Every add method appends to all three and clear empties all three, so
     * position i means the same entry in each.
     */
    static class HashtagAdapter extends ArrayAdapter<String> {
        private final LayoutInflater inflater;
        /**
         * Null for the prompt and for collection headings.
         */
        public ArrayList<ParseObject> parseObjects;

        /**
         * Whether the user already has each hashtag; false for rows without a ParseObject.
         */
        public ArrayList<Boolean> inUserHashtags;

        public HashtagAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            parseObjects = new ArrayList<>();
            inUserHashtags = new ArrayList<>();
        }

        /**
         * Adds a label-only row such as the prompt, with no ParseObject.
         */
        public void addPlainItem(String item) {
            parseObjects.add(null);
            inUserHashtags.add(false);

            super.add(item);
        }

        /**
         * A map with a parseObj entry becomes a hashtag, one with only a collection entry becomes
         * a heading, and one with neither is skipped.
         */
        public void addFromMap(Map item) {
            ParseObject parseObject = (ParseObject) item.get("parseObj");
            String collection = (String) item.get("collection");
            if (parseObject != null) {
                addHashtag(parseObject, (Boolean) item.get("inUserHashtags"));
            } else if (collection != null) {
                addCollection(collection);
            }
        }

        public void addCollection(String item) {
            parseObjects.add(null);
            inUserHashtags.add(false);

            super.add(item);
        }

        /**
         * The hashtag's own hashtag field becomes its label.
         */
        public void addHashtag(ParseObject parseObject, Boolean inUserHashtag) {
            String hashtag = parseObject.getString("hashtag");
            parseObjects.add(parseObject);
            inUserHashtags.add(inUserHashtag);

            super.add(hashtag);
        }

        public ParseObject getParseObject(int position) {
            return parseObjects.get(position);
        }

        @Override
        public void clear() {
            super.clear();

            parseObjects.clear();
            inUserHashtags.clear();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;

            // Position 0 and real hashtags share the hashtag row layout; later rows without a
            // ParseObject use the collection heading layout.
            if (position == 0) {
                result = inflater.inflate(R.layout.my_list_item_add_post_hashtag_selection_hashtag, parent, false);
                TextView textView = (TextView) result.findViewById(R.id.txtTitle);
                textView.setText(getItem(position));
            } else {
                if (getParseObject(position) == null) {
                    result = inflater.inflate(R.layout.my_list_item_add_post_hashtag_selection_collection, parent, false);
                    TextView textView = (TextView) result.findViewById(R.id.txtTitle);
                    textView.setText(getItem(position));
                } else {
                    result = inflater.inflate(R.layout.my_list_item_add_post_hashtag_selection_hashtag, parent, false);
                    TextView textView = (TextView) result.findViewById(R.id.txtTitle);
                    textView.setText(getItem(position));
                }
            }

            return result;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows without a ParseObject, which are the prompt and the collection headings, cannot
            // be picked in the dropdown.
            return getParseObject(position) != null;
        }
    }
}
