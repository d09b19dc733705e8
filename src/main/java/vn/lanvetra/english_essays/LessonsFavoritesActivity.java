/*
 * Shows the lessons of one category, read from the local database, as a list with a star toggle on
 * each row, a detail screen opened on tap, and an audio bar that plays lesson audio through
 * PlayerControl. A long press or the bar's play button goes to handleAudio, which prepares a new
 * track only when the position changes and then lets playAudio start or pause according to
 * mPlayerStatus. lastPosition and mPlayerStatus are the shared player state, and mPlayerStatus is
 * read back from playerManager after it acts. The result of the detail screen updates that row's
 * status and may show an interstitial ad. Ringing or off-hook calls pause playback through a
 * listener registered in onCreate and removed in onDestroy.
 */
package vn.lanvetra.english_essays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import vn.lanvetra.english_essays.adapter.LessonFavoriteAdapter;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.dao.PreferenceStorage;
import vn.lanvetra.english_essays.other.Constant;
import vn.lanvetra.english_essays.other.DownloaderManager;
import vn.lanvetra.english_essays.other.PlayerControl;
import vn.lanvetra.english_essays.other.PlayerStatus;
import vn.lanvetra.english_essays.other.Util;

public class LessonsFavoritesActivity extends AppCompatActivity {

    private LessonFavoriteAdapter adapter;
    private PlayerControl playerManager;
    private List<LessonVO> lstLessons;
    private DBAdapter mDB;
    private ActionBar actionBar;

    private PreferenceStorage sharePrefer;

    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Written by goToDetail with the position being opened.
     */
    private int curPosition = 0;

    private ListView list_view_lessons;

    private ImageButton btplay;
    private View layout_audios_control;
    private ImageView btn_prev_audio, btn_next_audio;
    private TextView txt_title_lesson;

    private MediaPlayer mPlayer = null;
    private int mPlayerStatus = PlayerStatus.NA;
    /**
     * -1 means no lesson is selected in the bar; initControlPlayer sets it to 0 when the list has
     * lessons.
     */
    private int lastPosition = -1;
    /**
     * Row whose status onActivityResult and onStatusFavorite update; set before the detail screen
     * opens.
     */
    private int posItemClicked;
    private int cate_id;
    /**
     * Lesson count taken once in onCreate; handelNavAudio uses it as the upper bound.
     */
    private int lengthItem = 0;

    /**
     * One handler shared by the bar's previous, play and next buttons, told apart by view id.
     */
    private View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_prev_audio:
                    handelNavAudio(-1);
                    break;
                case R.id.btn_play_audio:
                    if (lastPosition != -1) {
                        // An UN_START lesson opens its detail screen instead of playing.
                        if (lstLessons.get(lastPosition).status == LessonStatus.UN_START) {
                            posItemClicked = lastPosition;
                            goToDetail(lastPosition);
                        } else {
                            handleAudio(lastPosition);
                        }

                    }
                    break;
                case R.id.btn_next_audio:
                    handelNavAudio(1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_favorites);

        // The caller must pass cate_id in the extras; getExtras() is dereferenced directly.
        cate_id = getIntent().getExtras().getInt("cate_id");
        actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_favorite, String.valueOf(cate_id)));

        mDB = new DBAdapter(this);
        // Opened here and closed in onDestroy.
        mDB.open();

        sharePrefer = new PreferenceStorage(getBaseContext());

        // The same list object is handed to the adapter, so status changes made on its elements
        // are the ones the rows show.
        lstLessons = mDB.getLessonsByCate(cate_id);
        lengthItem = lstLessons.size();

        // get list view ctr
        list_view_lessons = (ListView) findViewById(R.id.list_view_lessons_favorite);

        // list view with custom adapter
        adapter = new LessonFavoriteAdapter(LessonsFavoritesActivity.this, R.layout.lesson_favorite_row, lstLessons);
        list_view_lessons.setAdapter(adapter);

        list_view_lessons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                posItemClicked = position;
                goToDetail(position);
            }
        });

        // Long press plays audio instead of opening the lesson; returning true consumes the event
        // so the normal click handler does not also fire.
        list_view_lessons.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleAudio(i);
                return true;
            }
        });
        // Register the PhoneStateListener to monitor phone events
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null)
        {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        addBannerAdmod();

        setupUpButton();

        // The ad unit id must be set before loadInterstitial requests an ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Constant.ADMOD_AD_UNIT_ID_INTERS);
        loadInterstitial();
        // Runs last because it reads lstLessons and lengthItem, which are filled above.
        initControlPlayer();
    }

    /**
     * Binds the bar's views, wraps a new MediaPlayer in PlayerControl and prepares the first
     * lesson so the play button works at once.
     */
    private void initControlPlayer() {
        layout_audios_control = findViewById(R.id.layout_audios_control);
        btn_prev_audio = (ImageView)findViewById(R.id.btn_prev_audio);
        btn_prev_audio.setOnClickListener(onclick);
        btn_next_audio = (ImageView)findViewById(R.id.btn_next_audio);
        btn_next_audio.setOnClickListener(onclick);
        txt_title_lesson = (TextView)findViewById(R.id.txt_title_lesson);

        mPlayer = new MediaPlayer();
        playerManager = new PlayerControl(mPlayer);

        btplay = (ImageButton) findViewById(R.id.btn_play_audio);
        btplay.setOnClickListener(onclick);

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Calls handleAudio with the same position, so no new track is prepared. playAudio
                // then takes its PLAYING branch and pauses, which moves the button and
                // mPlayerStatus out of the playing state.
                if( mPlayerStatus == PlayerStatus.PLAYING){
                    handleAudio(lastPosition);
                }
            }
        });

        // With no lessons the bar is hidden and lastPosition stays -1, so the play button does
        // nothing.
        if(lengthItem <= 0){
            Util.hideView(layout_audios_control);
        }
        else{
			/* Prepare player with the first lesson */
            lastPosition = 0;
            LessonVO lesson = lstLessons.get(lastPosition);
            txt_title_lesson.setText(lesson.title);
            playerManager.preparePlayer(lesson.audio);
            mPlayerStatus = playerManager.getStatus();
        }
    }

    /**
     * Maps the clicked star's view to its row with getPositionForView and flips FAVORITE to READ;
     * any other status becomes FAVORITE. The row icon and the database are both updated.
     */
    public void onStatusFavorite(View view){
        posItemClicked = list_view_lessons.getPositionForView(view);
        LessonVO lesson = lstLessons.get(posItemClicked);
        if( lesson.status == LessonStatus.FAVORITE){
            lesson.status = LessonStatus.READ;
            updateStatusLesson(posItemClicked,lesson.status);
        }
        else{
            lesson.status = LessonStatus.FAVORITE;
            updateStatusLesson(posItemClicked,lesson.status);
        }
        mDB.updateLesson(lesson);
    }

    /**
     * The ListView keeps views only for visible rows, so the child index is the position minus the
     * first visible position, e.g. position 12 with row 10 first on screen gives child 2. An
     * off-screen row yields null and is skipped. READ shows the unfavorite icon, every other
     * status the favorite icon.
     */
    private void updateStatusLesson(int index, int status)
    {
        View v = list_view_lessons.getChildAt(index - list_view_lessons.getFirstVisiblePosition());
        if (v != null) {
            int resId = R.drawable.ic_action_favorite;
            if(status == LessonStatus.READ){
                resId = R.drawable.ic_action_unfavorite;
            }
            ImageView imgStatus = (ImageView)v.findViewById(R.id.img_lesson_favorite);
            imgStatus.setImageResource(resId);
        }
    }

    /**
     * Requests a new ad each time one is closed, so a later show in onActivityResult can find one
     * loaded.
     */
    private void loadInterstitial(){
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void addBannerAdmod() {
        adView = new AdView(this);
        // Kept hidden until onAdLoaded makes it visible, so no empty space is shown while the ad
        // loads.
        adView.setVisibility(View.GONE);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout_banner = (LinearLayout)findViewById(R.id.layout_banner);
        layout_banner.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int distance = data.getIntExtra("distance", 0);
        int lesson_status = data.getIntExtra("lesson_status",0);

        // An UN_START result leaves the row unchanged. Otherwise the row takes the status, so
        // the star toggles from it.
        if(lesson_status != LessonStatus.UN_START){
            lstLessons.get(posItemClicked).status = lesson_status;
            updateStatusLesson(posItemClicked, lesson_status);
        }

        // An ad appears only for a distance of 60 or more and only if one is loaded; e.g. 45 shows
        // nothing.
        if (distance >= 60 && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @SuppressLint("NewApi")
    public void setupUpButton()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch( item.getItemId() )
        {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns false even after handling home.
        return false;
    }

    /**
     * opt is -1 for previous or +1 for next; targets outside 0..lengthItem-1 are ignored, e.g.
     * lastPosition 0 with opt -1 gives -1 and nothing happens.
     */
    private void handelNavAudio(int opt) {
        int pos = lastPosition + opt;
        if (pos >= 0 && pos < lengthItem) {
            // handleAudio stops only a PLAYING track, so a paused one is reset here before
            // switching.
            if( mPlayerStatus == PlayerStatus.PAUSED){
                playerManager.resetPlayer();
            }
            handleAudio(pos);
        }
    }

    /**
     * If the lesson's audio file is absent, only the title changes and any playing track is
     * stopped; nothing is prepared. If it exists, a new position stops the current track and
     * prepares the new one, and then playAudio starts or pauses. The same position just toggles.
     * lastPosition takes pos in both cases.
     */
    private void handleAudio(int pos){
        LessonVO lesson = lstLessons.get(pos);
        if( !DownloaderManager.checkExisted(lesson.audio)){
            txt_title_lesson.setText(lesson.title);
            if(mPlayerStatus == PlayerStatus.PLAYING){
                playerManager.stopPlayer(btplay);
                mPlayerStatus = playerManager.getStatus();
            }
        }
        else{
            if( lastPosition != pos ){
                txt_title_lesson.setText(lesson.title);
                if(mPlayerStatus == PlayerStatus.PLAYING){
                    playerManager.stopPlayer(btplay);
                }
                playerManager.preparePlayer(lesson.audio);
                mPlayerStatus = playerManager.getStatus();
            }
            playAudio();
        }
        // Updated even when the file was absent, so the bar's play button refers to this lesson
        // next time.
        lastPosition = pos;
    }

    private void playAudio() {
        // READY and PAUSED start playback and PLAYING pauses; any other value does nothing. The
        // status is always read back from playerManager afterwards.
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
        }
    }

    private void goToDetail(int position) {
        // A playing track is paused before leaving, so the bar's play resumes it on return. The
        // result comes back to onActivityResult under Constant.REQUEST_CODE.
        if (lastPosition != -1) {
            pauseAudio();
        }

        curPosition = position;
        Intent intent = new Intent(getBaseContext(), LessonDetailActivity.class);

        int lessonID = lstLessons.get(position).id;
        intent.putExtra("lesson_id", lessonID);
        startActivityForResult(intent, Constant.REQUEST_CODE);
    }


    // Detect incoming phone calls and pause music playback
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                pauseAudio();

            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                pauseAudio();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Acts only when playback is in progress; other states are left unchanged.
     */
    private void pauseAudio() {
        if (mPlayer != null) {
            if( mPlayerStatus == PlayerStatus.PLAYING){
                playerManager.pausePlayer(btplay);
                mPlayerStatus = playerManager.getStatus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( mDB != null) {
            mDB.close();
        }
        playerManager.stopAudio();
        playerManager = null;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null)
        {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
