/*
 * Shows the lessons of one unit as a list, read from the local database or fetched from the server
 * when the database has none, and plays each lesson's downloaded audio with prev, play and next
 * controls. Playback goes through PlayerControl, and the activity keeps a copy of the player
 * status in mPlayerStatus, which it rereads after every player call. lastPosition is the selected
 * track row, or -1 for none, and curPosition is the row last opened in the detail screen. When the
 * detail screen returns, the lesson status is saved and either a rate prompt or an interstitial ad
 * may be shown.
 */
package vn.lanvetra.english_essays;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanvetra.english_essays.adapter.LessonItemAdapter;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.dao.PreferenceStorage;
import vn.lanvetra.english_essays.dao.StatusRate;
import vn.lanvetra.english_essays.other.Constant;
import vn.lanvetra.english_essays.other.DownloaderManager;
import vn.lanvetra.english_essays.other.NetworkClient;
import vn.lanvetra.english_essays.other.PlayerControl;
import vn.lanvetra.english_essays.other.PlayerStatus;
import vn.lanvetra.english_essays.other.Util;

/**
 * The activity is its own listener for the Facebook interstitial callbacks. Only the dismissal
 * callback does anything, which is to reload the ad.
 */
public class LessonsActivity extends AppCompatActivity implements
        InterstitialAdListener {

    private InterstitialAd interstitialAd;
    private ListView list_view_lessons;
    /**
     * Holds the rows in adapter order, so a list position indexes straight into it. It is replaced
     * by the server list when getData succeeds.
     */
    private List<LessonVO> lstLessons;
    private LessonItemAdapter adapter;
    private View layout_loading, layout_no_internet, layout_audios_control;
    private Dialog dialogRate;
    private ActionBar actionBar;
    private int unit_id;
    private DBAdapter mDB;
    private PreferenceStorage sharePrefer;
    private AdView adView;
    private com.facebook.ads.InterstitialAd interstitialAdFB;
    /**
     * lengthItem caches the list size for the bounds check in handelNavAudio and is updated after
     * a fetch. lastPosition is -1 until a track is chosen and goes back to -1 when the detail
     * screen returns.
     */
    private int curPosition = 0, lastPosition = -1, lengthItem = 0;
    private ImageView btn_prev_audio, btn_next_audio;
    private ImageButton btplay;
    private MediaPlayer mPlayer = null;
    private TextView txt_title_lesson;
    private PlayerControl playerManager;
    /**
     * Starts as NA, so playAudio does nothing until a track has been prepared.
     */
    private int mPlayerStatus = PlayerStatus.NA;
    /**
     * Registered in onCreate and removed in onDestroy.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Audio is paused while the phone rings or a call is active. pauseAudio does nothing
            // unless the status is PLAYING.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pauseAudio();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                pauseAudio();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lessons);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras. Without them bundle is null and this line
        // throws.
        unit_id = bundle.getInt("unit_id");
        actionBar = getSupportActionBar();
        actionBar.setTitle(bundle.getString("title"));
        //init db
        mDB = new DBAdapter(this);
        // The database stays open for the whole activity, because the fetch callback and
        // onActivityResult write to it. onDestroy closes it.
        mDB.open();
        //init shareperference storage
        sharePrefer = new PreferenceStorage(getBaseContext());
        lstLessons = mDB.getLessons(unit_id);
        layout_audios_control = findViewById(R.id.layout_audios_control);
        btn_prev_audio = (ImageView) findViewById(R.id.btn_prev_audio);
        btn_prev_audio.setOnClickListener(onclick);
        btn_next_audio = (ImageView) findViewById(R.id.btn_next_audio);
        btn_next_audio.setOnClickListener(onclick);
        txt_title_lesson = (TextView) findViewById(R.id.txt_title_lesson);
        layout_no_internet = findViewById(R.id.layout_no_internet);
        layout_loading = findViewById(R.id.layout_loading);
        //init play audio
        mPlayer = new MediaPlayer();
        playerManager = new PlayerControl(mPlayer);
        btplay = (ImageButton) findViewById(R.id.btn_play_audio);
        btplay.setOnClickListener(onclick);

        list_view_lessons = (ListView) findViewById(R.id.list_view_lessons);
        adapter = new LessonItemAdapter(this, R.layout.lesson_item_row,
                lstLessons);
        list_view_lessons.setAdapter(adapter);
        list_view_lessons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToDetail(position);
            }
        });

        // An empty local list starts a server fetch. The adapter already holds the empty list and
        // receives the new data when the fetch succeeds.
        lengthItem = lstLessons.size();
        if (lengthItem == 0) {
            getData();
        }
        addBannerAdmod();
        setupUpButton();

        // The unit ID must be set before loadInterstitial builds the first request.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        loadInterstitialAdFB();
        loadInterstitial();

        // listener
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion while PLAYING goes back through handleAudio with the same
                // position. The toggle in playAudio then pauses the track and the row icon returns
                // to idle.
                if (mPlayerStatus == PlayerStatus.PLAYING) {
                    handleAudio(lastPosition);
                }
            }
        });

        // phone listener
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * Any selected track is reset and its row icon set back to idle before leaving. curPosition
     * records which lesson onActivityResult must update.
     */
    private void goToDetail(int position) {
        if (lastPosition != -1) {
            playerManager.resetPlayer();
            updateViewAt(lastPosition);
        }
        curPosition = position;
        Intent intent = new Intent(getBaseContext(), LessonDetailActivity.class);
        intent.putExtra("lesson_id", lstLessons.get(position).id);
        startActivityForResult(intent, Constant.REQUEST_CODE);
    }

    // fb interstitial ads full
    private void loadInterstitialAdFB() {
        // Loaded once here and again after each dismissal, so an ad can be ready for the next
        // return from a detail screen.
        interstitialAdFB = new com.facebook.ads.InterstitialAd(this, Constant.FBMOD_AD_UNIT_ID_FULL);
        interstitialAdFB.setAdListener(this);
        interstitialAdFB.loadAd();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        // Interstitial displayed callback
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Interstitial dismissed callback
        interstitialAdFB.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Ad error callback
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Interstitial ad is loaded and ready to be displayed
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Ad clicked callback
    }

    // admod interstitial full
    private void loadInterstitial() {
        // The listener is attached before the first request. Each close requests a fresh ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest mAdRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(mAdRequest);
            }
        });
        AdRequest mAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(mAdRequest);

    }

    // admod banner
    private void addBannerAdmod() {

        // The banner stays GONE until an ad loads, so a failed load leaves no empty space.
        adView = new AdView(this);
        adView.setVisibility(View.GONE);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout_banner = (LinearLayout) LessonsActivity.this.findViewById(R.id.layout_banner);
        layout_banner.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    // prompt rate this app
    private boolean initDialogRate() {
        // Returns true only when the dialog was shown, and onActivityResult then skips the
        // interstitial.
        int status = sharePrefer.readInt("status_rate");
        // Reject stores REJECT and Accept stores ACCEPT. Once either is set, both the prompt and
        // the view counter stop. "Later" stores nothing, so the prompting continues.
        if (status == StatusRate.ACCEPT
                || status == StatusRate.REJECT) {
            return false;
        } else {
            int numview = sharePrefer.readInt("num_view") + 1;
            sharePrefer.storeInt("num_view", numview);
            // The dialog appears on view counts 5, 10, 20, 30 and so on. For example, counts 6 to
            // 9 and 11 to 19 show nothing.
            if (numview == 5 || numview % 10 == 0) {
                dialogRate = new Dialog(LessonsActivity.this);
                dialogRate.setContentView(R.layout.layout_dialog_rate);
                dialogRate.setTitle(R.string.title_dialog_rate);
                Button btnReject = (Button) dialogRate
                        .findViewById(R.id.btn_reject);
                Button btnLater = (Button) dialogRate
                        .findViewById(R.id.btn_to_later);
                Button btnAccept = (Button) dialogRate
                        .findViewById(R.id.btn_accept);
                btnReject.setOnClickListener(onclick);
                btnLater.setOnClickListener(onclick);
                btnAccept.setOnClickListener(onclick);
                dialogRate.show();
                return true;
            }
        }
        return false;
    }

    /**
     * One listener serves the three audio controls and the three rate-dialog buttons. The dialog
     * cases run only after initDialogRate has created dialogRate.
     */
    private View.OnClickListener onclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_prev_audio:
                    handelNavAudio(-1);
                    break;
                case R.id.btn_play_audio:
                    // Once a track is chosen, a lesson still UN_START opens its detail screen
                    // instead of playing.
                    if (lastPosition != -1) {
                        LessonVO lessonvo = lstLessons.get(lastPosition);
                        if (lessonvo.status == LessonStatus.UN_START) {
                            goToDetail(lastPosition);
                        } else {
                            handleAudio(lastPosition);
                        }
                    }
                    break;
                case R.id.btn_next_audio:
                    handelNavAudio(1);
                    break;
                case R.id.btn_reject:
                    sharePrefer.storeInt("status_rate",
                            StatusRate.REJECT);
                    dialogRate.dismiss();
                    break;
                case R.id.btn_to_later:
                    dialogRate.dismiss();
                    break;
                case R.id.btn_accept:
                    sharePrefer.storeInt("status_rate",
                            StatusRate.ACCEPT);
                    dialogRate.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market scheme opens the store listing for this app's own package name.
                    intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * opt is -1 or +1 and is added to the selected row. For example, with lastPosition 3 and
     * lengthItem 4, next gives 4, which is out of range, so nothing happens. With no selection
     * (-1), next gives 0, and the first lesson is handled.
     */
    private void handelNavAudio(int opt) {
        int pos = lastPosition + opt;
        if (pos >= 0 && pos < lengthItem) {
            // A PAUSED player is reset before another track is prepared.
            if (mPlayerStatus == PlayerStatus.PAUSED) {
                playerManager.resetPlayer();
            }
            handleAudio(pos);
        }
    }

    public void onPlayAudio(View view) {
        // Maps the tapped view to its adapter position, which is also its index in lstLessons.
        int position = list_view_lessons.getPositionForView(view);
        handleAudio(position);
        Util.showView(layout_audios_control);
    }

    // load audio file
    private void handleAudio(int pos) {
        // Child views exist only for visible rows, so the index is shifted by the first visible
        // position. For example, pos 7 with first visible 5 reads child 2. An off-screen row gives
        // null and only the icon update is skipped.
        View itemView = list_view_lessons.getChildAt(pos
                - list_view_lessons.getFirstVisiblePosition());
        ImageView btn_audio = null;
        LessonVO lesson = lstLessons.get(pos);
        // Only a lesson whose audio file exists locally and whose status is not UN_START can play.
        // Otherwise playback stops and the previous row is reset without starting anything.
        if (DownloaderManager.checkExisted(lesson.audio)
                && lesson.status != LessonStatus.UN_START) {
            if (itemView != null) {
                btn_audio = (ImageView) itemView
                        .findViewById(R.id.img_lesson_status);
                btn_audio.setImageResource(R.drawable.ic_action_volume_on);
            }
            // A second call on the same row does not prepare the file again. playAudio then
            // toggles between pause and play.
            if (lastPosition == pos) {
                // same track: show the idle icon when it is about to be paused
                if (mPlayerStatus == PlayerStatus.PLAYING) {
                    if (btn_audio != null)
                        btn_audio.setImageResource(R.drawable.ic_action_volume);
                }
            } else {
                // update last audio
                updateViewAt(lastPosition);
                txt_title_lesson.setText(lesson.title);
                if (mPlayerStatus == PlayerStatus.PLAYING) {
                    playerManager.stopPlayer(btplay);
                }

                // The new file is prepared and the status reread before playAudio, so playAudio
                // starts it from the READY case.
                playerManager.preparePlayer(lesson.audio);
                mPlayerStatus = playerManager.getStatus();
            }
            playAudio();
        } else {
            txt_title_lesson.setText(lesson.title);
            if (mPlayerStatus == PlayerStatus.PLAYING) {
                playerManager.stopPlayer(btplay);
                mPlayerStatus = playerManager.getStatus();
            }
            updateViewAt(lastPosition);
        }
        // Set on both paths, so an unplayable lesson still becomes the selected row. The play
        // button then opens its detail screen if it is UN_START.
        lastPosition = pos;
    }

    private void updateViewAt(int pos) {
        // For pos -1 the child index is negative, getChildAt returns null and nothing changes.
        View lastItemView = list_view_lessons.getChildAt(pos
                - list_view_lessons.getFirstVisiblePosition());
        if (lastItemView != null) {
            ImageView btn_audio = (ImageView) lastItemView
                    .findViewById(R.id.img_lesson_status);
            btn_audio.setImageResource(R.drawable.ic_action_volume);
        }
    }

    // handle audio status
    private void playAudio() {
        // READY and PAUSED start playback and PLAYING pauses it, so calling this twice on one
        // track toggles it. The status is always reread from the player afterwards.
        switch (mPlayerStatus) {
            case PlayerStatus.READY:
                playerManager.startPlayer(btplay);
                mPlayerStatus = playerManager.getStatus();
                break;
            case PlayerStatus.PLAYING:
                playerManager.pausePlayer(btplay);
                mPlayerStatus = playerManager.getStatus();
                break;
            case PlayerStatus.PAUSED:
                playerManager.startPlayer(btplay);
                mPlayerStatus = playerManager.getStatus();
                break;
            default:
                break;
        }
    }

    private void getData() {
        Util.showView(layout_loading);
        RequestParams params = new RequestParams();
        params.put("task", "get_lessons");
        params.put("unit_id", unit_id);
        // The hash covers the task name, the unit id and the API key in that order. For example,
        // unit 12 hashes "get_lessons12" followed by the key.
        params.put("hash",
                Util.md5("get_lessons" + unit_id + Constant.API_KEY));
        NetworkClient.get(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Gson gson = new Gson();
                    int err = response.getInt("error_code");
                    // A nonzero error code shows the warning and the retry view.
                    if (err == 0) {
                        Type typeLessons = new TypeToken<List<LessonVO>>() {
                        }.getType();
                        lstLessons = gson.fromJson(response.getString("data"),
                                typeLessons);

                        // Each fetched lesson is stored locally, so the next visit to this unit
                        // reads from the database instead of the server.
                        int length = lstLessons.size();
                        for (int i = 0; i < length; i++) {
                            mDB.insertLesson(lstLessons.get(i));
                        }
                        lengthItem = lstLessons.size();
                        // The adapter is given the new list object, because lstLessons was
                        // reassigned and the adapter still refers to the old one.
                        adapter.setData(lstLessons);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getBaseContext(),
                                R.string.warning_can_not_get_data, Toast.LENGTH_LONG)
                                .show();
                        Util.showView(layout_no_internet);
                    }
                } catch (JSONException e) {
                    // A malformed response shows only the toast, without the retry view.
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(),
                            R.string.warning_can_not_get_data, Toast.LENGTH_LONG)
                            .show();
                }
                // The loading view is hidden on both the success and the error-code paths.
                Util.hideView(layout_loading);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Any HTTP failure shows the retry view, which calls onTryAgain.
                Util.showView(layout_no_internet);
                Util.hideView(layout_loading);
            }
        });
    }

    // retry loading after a network failure
    public void onTryAgain(View view) {
        // Hides the retry view and repeats the same request for unit_id.
        Util.hideView(layout_no_internet);
        getData();
    }

    // on activity result callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both extras default to 0 when absent.
        int distance = data.getIntExtra("distance", 0);
        int lesson_status = data.getIntExtra("lesson_status", 0);
        // goToDetail already reset the player, so the selection is cleared and the controls hidden
        // to match.
        lastPosition = -1;
        Util.hideView(layout_audios_control);
        // The unit's completion data in the database is updated only when the returned status
        // differs from the stored one.
        if (lstLessons.get(curPosition).status != lesson_status) {
            lstLessons.get(curPosition).status = lesson_status;
            mDB.updateCompleteLesson(unit_id, lstLessons.size());
        }
        // The rate prompt takes priority over an ad. An ad is shown only when distance reaches
        // Constant.TIME_SHOW_FULL_ADS, and the Facebook ad is preferred when both are loaded.
        if (!initDialogRate()) {
            if (distance >= Constant.TIME_SHOW_FULL_ADS) {
                if (interstitialAdFB.isAdLoaded()) {
                    interstitialAdFB.show();
                } else if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }

        // Redraws the rows so the changed status and the reset audio icons appear.
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    public void setupUpButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the activity. The method returns false in every case.
        switch (item.getItemId()) {
            // Handle the Up button here
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Closes the database, stops the audio and stops listening for call state, undoing the
        // setup done in onCreate.
        super.onDestroy();
        if (mDB != null) {
            mDB.close();
        }
        playerManager.stopAudio();
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    // pause audio for phone listener
    private void pauseAudio() {

        // The row icon is set back to idle before pausing, so the list matches the paused player.
        if (mPlayer != null && mPlayerStatus == PlayerStatus.PLAYING) {
            updateViewAt(lastPosition);
            playerManager.pausePlayer(btplay);
            mPlayerStatus = playerManager.getStatus();
        }
    }
}
