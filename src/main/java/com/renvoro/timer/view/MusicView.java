/*
 * Shows a card that lists twelve bundled tracks, opened as files through AssetDecryptor, or local
 * audio found through MediaStore or picked by the user, and plays one track at a time. The radio
 * group swaps the RecyclerView between MusicAdapter and LocalMusicAdapter. Both start, pause and
 * advance tracks on a MediaPlayer mirrored in a static field, so the player, the static index and
 * the playing flag outlive this view and are adopted again in onAttachedToWindow.
 * SharedPreferences under MusicViewPrefs hold favourites, the radio and playback sources, picked,
 * deleted and last-played URIs, and the saved playback state; bundled durations are measured on a
 * single background executor and cached in a second file. A main-thread runnable repaints only the
 * playing row's elapsed time, and completion listeners move to the next favourite, or to the next
 * track when no favourite exists.
 */
package com.renvoro.timer.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.icu.text.Transliterator;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.timer.R;
import com.renvoro.timer.utils.AssetDecryptor;
import com.renvoro.timer.utils.ButtonClickChecker;
import com.renvoro.timer.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every constructor funnels into init, so a view built from code or from XML is wired the same
 * way. Hosts supply a PickAudioHandler and pass the picked Uri back through onAudioFilePicked;
 * pauseUpdate, resumeUpdate, release and stopGlobalPlayback let them stop the ticker or the shared
 * player from outside. Because the player and several flags are static, two instances on screen at
 * once share one player and one playing flag.
 */
public class MusicView extends ConstraintLayout {
    private static final String TAG = "MusicView";
    private static final String PREFS_NAME = "MusicViewPrefs";
    private static final String KEY_FAVORITES = "favorites_";
    /**
     * The ringtone source records which radio button the user last picked, while the playback
     * source below records which list last produced sound; init checks the playback source first
     * and falls back to this one. Both hold the same two strings as SOURCE_SYSTEM and
     * SOURCE_LOCAL.
     */
    private static final String KEY_RINGTONE_SOURCE = "ringtone_source"; // system | local
    private static final String KEY_PLAYBACK_SOURCE = "playback_source"; // system | local
    private static final String KEY_LOCAL_LAST_URI = "local_last_uri";
    /**
     * Shared by the refresh button, the add button and the empty-area tap through one
     * lastRefreshClickMs timestamp. Example: a click at 10,000 ms elapsed is accepted, one at
     * 12,000 ms is dropped because 2,000 is below 3,000, and one at 13,000 ms is accepted again.
     */
    private static final long REFRESH_DEBOUNCE_MS = 3000L;
    // 播放状态保持相关键
    private static final String KEY_CURRENT_MUSIC_INDEX = "current_music_index";
    /**
     * These keys, together with KEY_CURRENT_MUSIC_INDEX above, are written by savePlaybackState
     * and read by restorePlaybackState. The position is only written while a player exists and
     * isPlaying is true, so saving a paused state leaves the last playing position in place.
     */
    private static final String KEY_IS_PLAYING = "is_playing";
    private static final String KEY_CURRENT_POSITION = "current_position";

    private RecyclerView musicList;
    private TextView noMusicText;
    private LinearLayout noMusicContainer; // 空态容器（列表占位与点击区）
    private ImageButton addMusicButton;
    private android.widget.RadioGroup rgRingtoneSource;
    private android.widget.RadioButton rbSystemRingtone;
    private android.widget.RadioButton rbLocalRingtone;
    private ImageButton refreshButton; // 本地音乐：刷新按钮
    private ImageButton editButton;    // 本地音乐：编辑按钮
    private boolean isLocalEditMode = false; // 本地音乐编辑模式状态
    /**
     * Zero until the post at the end of init resolves the item dimension; getMusicListMaxHeight
     * computes the same five-row value when it is asked earlier.
     */
    private int maxMusicListHeight = 0;   // 列表最大高度（约5个条目）
    /**
     * Read by that same post in init, so a local list that was already shown empty before layout
     * keeps height 0 instead of being stretched back to the five-row height.
     */
    private boolean showingEmptyLocalState = false; // 是否处于本地空态渲染（用于避免误覆盖空态布局）
    private Handler handler;
    private Runnable updateTimeRunnable;
    private MusicAdapter adapter;
    private LocalMusicAdapter localAdapter;
    /**
     * Held statically so playback survives this view being detached and a new MusicView being
     * created. The instance field below is pointed at it by playCurrentMusic, the local toggle,
     * onAttachedToWindow and restorePlaybackState, and release paths null both together.
     */
    private static MediaPlayer staticMediaPlayer; // 静态MediaPlayer实例，跨页面持久化
    private MediaPlayer mediaPlayer;
    /**
     * Index into musicAssetPaths and musicTitles for the bundled list. Being static, it carries
     * over to the next MusicView, which is why init clamps it back into range.
     */
    private static int currentMusicIndex = 0; // 当前播放音乐索引（静态持久化）
    /**
     * Set by the start, pause and release paths of both lists; isGlobalMusicPlaying also requires
     * it, so a player reporting playing while this flag is false counts as not playing.
     */
    private static boolean isPlaying = false; // 播放状态标志（静态持久化）
    // 刷新/添加按钮防抖时间戳
    private long lastRefreshClickMs = 0L;
    /**
     * Loaded from KEY_CURRENT_POSITION by restorePlaybackState and used to seek after a delayed
     * restart.
     */
    private static int lastPlayPosition = 0; // 播放位置
    /**
     * Set by restorePlaybackState when the saved state was playing but no shared player exists;
     * the runnable it posts only plays if the flag is still set. init clears it at its end, so the
     * runnable posted during a later init finds it false and the view opens paused.
     */
    private static boolean pendingRestore = false; // 待恢复标记
    /**
     * Re-entrancy guard for playCurrentMusic: a call arriving while another is inside the method
     * returns at once. Every exit path of that method clears it again, including the outer catch.
     */
    private static boolean isInitializing = false; // 初始化锁
    /**
     * True only until the first MusicView in the process runs init; that first view starts paused,
     * and later views call restorePlaybackState instead.
     */
    private static boolean isFirstInit = true; // 首次初始化标记
    // 懒加载缓存：本地音乐与系统时长
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written on backgroundExecutor and read on the main thread, hence volatile. Null means no
     * load has happened yet; an empty list means a scan ran and found nothing, which
     * loadAndSwitchToLocalAdapter still treats as a cache hit when scanning is allowed.
     */
    private volatile List<LocalMusicItem> cachedLocalMusic = null;
    private volatile long lastLocalMusicLoadMs = 0L;
    /**
     * Set before a scan is queued and cleared on the main thread just before its result is
     * applied, so repeated taps during a scan do not queue a second one.
     */
    private volatile boolean isLoadingLocalMusic = false;
    private boolean hasEverLoadedLocalMusic = false; // 是否已加载过本地音乐

    // 滚动状态标记
    private boolean isScrolling = false;

    // 是否存在收藏项
    private boolean hasFavorites = false;

    /**
     * Time of the last row repaint from updateTimeRunnable; a new repaint needs at least
     * MIN_UPDATE_INTERVAL ms since then.
     */
    private long lastUpdateTime = 0;
    private static final long MIN_UPDATE_INTERVAL = 500; // 最小更新间隔，减少频繁更新

    // 本地音乐列表收藏持久化（存URI字符串）
    private Set<String> localFavoriteUris = new HashSet<>();
    /**
     * The localFavoriteUris set above is saved under this key as a string set of URIs. Each
     * LocalMusicItem copies its membership into isFavorite when it is built, and toggleFavorite
     * and deleteItem keep the set and the items in step.
     */
    private static final String KEY_LOCAL_FAVORITES_SET = "local_favorites_set";

    /**
     * Holds the local URIs written by saveLocalUris, so the list can be rebuilt without a
     * MediaStore scan; onAudioFilePicked rewrites it, deleteItem removes from it and
     * restoreLocalMusicFromUris prunes entries that no longer resolve.
     */
    private static final String KEY_LOCAL_URIS = "local_uris";

    // 本地已删除的URI集合，用于屏蔽系统列表中的占位项
    private Set<String> deletedLocalUris = new HashSet<>();
    /**
     * deletedLocalUris above is saved under this key. queryLocalAudio and
     * restoreLocalMusicFromUris skip these URIs, deleteItem adds to it, and picking the same file
     * again through onAudioFilePicked removes it.
     */
    private static final String KEY_DELETED_LOCAL_URIS = "deleted_local_uris";

    // 当前播放来源标记
    private boolean isLocalPlaybackActive = false;
    /**
     * The two flags decide which adapter gets ticker repaints and which completion listener is
     * rebound. The start paths set one and clear the other, releaseMediaPlayer clears both, and
     * onAttachedToWindow rebuilds them from KEY_PLAYBACK_SOURCE.
     */
    private boolean isSystemPlaybackActive = false;

    /**
     * Parallel to musicTitles: index i of the bundled list plays path i and shows title i. The
     * twelve entries also match the fixed length of systemDurationsMs and systemDurationTexts, and
     * init rejects the duration cache when its stored count differs from this list's size.
     */
    private final List<String> musicAssetPaths = Arrays.asList(
        "sound/music/bgmusic1.mp3",
        "sound/music/bgmusic2.mp3",
        "sound/music/bgmusic3.mp3",
        "sound/music/bgmusic4.mp3",
        "sound/music/bgmusic5.mp3",
        "sound/music/bgmusic6.mp3",
        "sound/music/bgmusic7.mp3",
        "sound/music/bgmusic8.mp3",
        "sound/music/bgmusic9.mp3",
        "sound/music/bgmusic10.mp3",
        "sound/music/bgmusic11.mp3",
        "sound/music/bgmusic12.mp3"
    );

    private final List<String> musicTitles = Arrays.asList(
        "纯音乐一",
        "纯音乐二",
        "纯音乐三",
        "纯音乐四",
        "纯音乐五",
        "纯音乐六",
        "纯音乐七",
        "纯音乐八",
        "纯音乐九",
        "纯音乐十",
        "纯音乐十一",
        "纯音乐十二"
    );
    /**
     * One entry per bundled title, filled by loadFavoriteStatuses during init and flipped in place
     * by the like button before saveFavoriteStatus persists it.
     */
    private boolean[] favoriteStatuses = new boolean[musicTitles.size()];

    /**
     * All three constructors pass straight to init after the superclass call.
     */
    public MusicView(Context context) {
        super(context);
        init(context);
    }

    public MusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // ========== Transliterator 异步单例 ==========
    private static Transliterator HAN_TO_LATIN = null; // 用于字符首字母提取
    /**
     * Lock for the check-and-set in initTransliteratorAsync and for publishing HAN_TO_LATIN
     * together with clearing the initializing flag.
     */
    private static final Object HAN_TO_LATIN_LOCK = new Object();
    private static volatile boolean isTransliteratorInitializing = false;
    
    // 使用单独的后台线程池初始化Transliterator，避免占用主线程
    private static final ExecutorService transliteratorInitExecutor = Executors.newSingleThreadExecutor(r -> {
        // A single named daemon thread, so at most one transliterator build runs at a time and
        // this thread alone cannot keep the JVM running.
        Thread t = new Thread(r, "TransliteratorInit");
        t.setDaemon(true); // 设置为守护线程
        return t;
    });
    
    /**
     * Only a caller that finds HAN_TO_LATIN null and no build in progress queues a build; later
     * callers return at once. If both the full transform and the Any-Null fallback fail, the flag
     * is cleared with HAN_TO_LATIN still null, so the next getHanToLatin call queues another
     * attempt.
     */
    private static void initTransliteratorAsync() {
        synchronized (HAN_TO_LATIN_LOCK) {
            if (HAN_TO_LATIN != null || isTransliteratorInitializing) return;
            isTransliteratorInitializing = true;
        }
        // 使用专用的后台线程池，确保不阻塞主线程
        transliteratorInitExecutor.execute(() -> {
            try {
                // Han-Latin 含带声调/变音，NFD 分解后去掉组合符，再 NFC 重组，达到拼音无声调英文字符
                Transliterator t = Transliterator.getInstance("Han-Latin; NFD; [:Nonspacing Mark:] Remove; NFC");
                synchronized (HAN_TO_LATIN_LOCK) {
                    HAN_TO_LATIN = t;
                    isTransliteratorInitializing = false;
                }
                LogUtils.INSTANCE.d(TAG, "Transliterator初始化成功");
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "初始化Transliterator失败", e);
                // 尝试使用一个简单的降级Transliterator，避免后续一直null
                try {
                    // Any-Null returns its input unchanged, so with this fallback a Han character
                    // comes back as itself; Character.isLetter is true for it, so
                    // getFirstLetterForSort then uses that character itself, not a Latin letter,
                    // as the sort key.
                    Transliterator fallback = Transliterator.getInstance("Any-Null");
                    synchronized (HAN_TO_LATIN_LOCK) {
                        HAN_TO_LATIN = fallback;
                        isTransliteratorInitializing = false;
                    }
                    LogUtils.INSTANCE.d(TAG, "使用空Transliterator作为降级方案");
                } catch (Exception ex) {
                    LogUtils.INSTANCE.e(TAG, "创建空Transliterator也失败", ex);
                    synchronized (HAN_TO_LATIN_LOCK) {
                        isTransliteratorInitializing = false;
                    }
                }
            }
        });
    }

    // 安全获取HAN_TO_LATIN，未初始化时立即触发初始化，避免长期返回null
    private static Transliterator getHanToLatin() {
        // Reads without the lock and never waits, so during startup a caller can get null and its
        // Han file name falls back to the '#' key.
        if (HAN_TO_LATIN == null && !isTransliteratorInitializing) {
            // 立即触发初始化，但不等待（避免阻塞主线程）
            initTransliteratorAsync();
        }
        return HAN_TO_LATIN; // 可能为null，但已触发初始化，后续会恢复
    }

    /**
     * Host-side hook for asking for audio permission; the answer comes back through
     * PermissionResultCallback.
     */
    public interface AudioPermissionHandler {
        void requestAudioPermission(PermissionResultCallback callback);
    }
    private AudioPermissionHandler audioPermissionHandler;

    public void setAudioPermissionHandler(AudioPermissionHandler handler) {
        this.audioPermissionHandler = handler;
    }

    public interface PermissionResultCallback {
        void onPermissionResult(boolean isGranted);
    }

    /**
     * Host hook used by forceRefreshLocalMusic when MediaStore cannot be scanned;
     * onAudioFilePicked is the public entry that accepts the chosen Uri and treats null as a
     * cancelled pick.
     */
    public interface PickAudioHandler { void pickAudioFile(); }
    private PickAudioHandler pickAudioHandler;
    public void setPickAudioHandler(PickAudioHandler handler) { this.pickAudioHandler = handler; }



    /**
     * Passes user-facing text through ChineseScriptUtil for the saved script setting; on any
     * exception the input is returned unchanged, so a conversion failure shows the original text
     * instead of throwing from a click handler.
     */
    private String cs(String text) {
        try {
            return com.renvoro.timer.util.ChineseScriptUtil.INSTANCE.convertText(getContext(), text);
        } catch (Exception ignore) {
            return text;
        }
    }

    /**
     * Order matters here: the layout is inflated before any findViewById, the handler and ticker
     * exist before anything posts them, favourites are loaded before the adapter's first bind, and
     * the radio listener is registered before the saved source is checked, so restoring the source
     * runs the same switch code as a user tap.
     */
    private void init(Context context) {
        // 异步初始化 Transliterator，避免阻塞主线程
        initTransliteratorAsync();
        
        // Attaching to this view as root makes the card's children children of this layout, which
        // is what the findViewById calls below search.
        LayoutInflater.from(context).inflate(R.layout.music_card_view, this, true);
        musicList = findViewById(R.id.musicList);
        noMusicText = findViewById(R.id.noMusicText);
        noMusicContainer = findViewById(R.id.noMusicContainer);
        addMusicButton = findViewById(R.id.addMusicButton);
        rgRingtoneSource = findViewById(R.id.rgRingtoneSource);
        rbSystemRingtone = findViewById(R.id.rbSystemRingtone);
        rbLocalRingtone = findViewById(R.id.rbLocalRingtone);
        refreshButton = findViewById(R.id.refreshButton);
        editButton = findViewById(R.id.editButton);
        // 使用Glide加载GIF到刷新按钮
        try {
            // A Glide failure is swallowed; the refresh button then keeps its static look and
            // still responds to clicks.
            com.bumptech.glide.Glide.with(this)
                    .asGif()
                    .load(R.drawable.ic_lflower)
                    .into(refreshButton);
        } catch (Exception ignore) {}
        
        handler = new Handler(Looper.getMainLooper());

        // 优化更新逻辑，减少频繁更新
        updateTimeRunnable = new Runnable() {
            // Runs on the main looper and always re-posts itself at the end, even after an
            // exception, so once posted it keeps ticking until removeCallbacks; playCurrentMusic,
            // resumeUpdate and the resume checks remove it before posting to avoid a second chain.
            @Override
            public void run() {
                try {
                    // 使用安全的状态检查方法
                    if (isMediaPlayerPlayingSafe() && getVisibility() == VISIBLE) {
                        // With a 500 ms re-post and a 500 ms minimum, a row is repainted at most
                        // about twice per second. Example: last repaint at 10,000 ms, a tick at
                        // 10,499 is skipped and one at 10,500 repaints; while scrolling no repaint
                        // happens at all.
                        long currentTime = System.currentTimeMillis();
                        // 限制更新频率，滚动时不更新
                        if (currentTime - lastUpdateTime >= MIN_UPDATE_INTERVAL && !isScrolling) {
                            // 只更新正在播放的项，避免重绘整页导致卡顿
                            if (isLocalPlaybackActive && localAdapter != null) {
                                // Only the row of the active source is touched, with a payload, so
                                // onBindViewHolder takes its partial branch that rewrites the time
                                // text instead of rebinding the whole row.
                                int pos = localAdapter.getCurrentPlayingPosition();
                                if (pos >= 0) {
                                    localAdapter.notifyItemChanged(pos, "UPDATE_PLAYING_TIME");
                                    lastUpdateTime = currentTime;
                                }
                            } else if (isSystemPlaybackActive && adapter != null && currentMusicIndex >= 0) {
                                adapter.notifyItemChanged(currentMusicIndex, "UPDATE_PLAYING_TIME");
                                lastUpdateTime = currentTime;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.INSTANCE.e(TAG, "updateTimeRunnable出错: " + e.getMessage(), e);
                }
                // 使用固定间隔，滚动时降低频率
                long interval = isScrolling ? 800 : 500;
                // Scrolling slows the loop to 800 ms; the interval is chosen again on every tick.
                handler.postDelayed(this, interval);
            }
        };


        // Asset existence checks run on the background executor; only the warning toast is posted
        // back to the UI thread.
        backgroundExecutor.execute(() -> checkMusicFiles(context));

        // 直接从持久化读取系统音乐总时长，实现进入页面"立即显示"
        try {
            // Durations live in their own preferences file, so clearing that file below leaves
            // favourites and playback state untouched.
            android.content.SharedPreferences durPrefs = context.getSharedPreferences(PREFS_NAME_DUR, Context.MODE_PRIVATE);
            boolean cached = durPrefs.getBoolean("loaded", false);
            int cachedVersion = durPrefs.getInt("cache_version", 0);
            int cachedCount = durPrefs.getInt("music_count", 0);
            // The cache counts as valid only when it was written, carries version
            // MUSIC_DURATION_CACHE_VERSION and covers exactly as many tracks as musicAssetPaths.
            // Example: a file saved with version 1 and count 12 fails the version test, is
            // cleared, and loadSystemDurationsAsync measures the tracks again.
            boolean cacheValid = cached && cachedVersion == MUSIC_DURATION_CACHE_VERSION && cachedCount == musicAssetPaths.size();
            // systemDurationsLoaded is static, so a second MusicView in the same process skips
            // this read and reuses the arrays the first one filled.
            if (cacheValid && !systemDurationsLoaded) {
                for (int i = 0; i < systemDurationTexts.length; i++) {
                    String t = durPrefs.getString("text_" + i, null);
                    int ms = durPrefs.getInt("ms_" + i, 0);
                    systemDurationTexts[i] = (t != null) ? t : "00:00";
                    systemDurationsMs[i] = ms;
                }
                systemDurationsLoaded = true;
                // The adapter is only created further down in init, so on a first init this call
                // is skipped; the adapter later binds with the arrays already filled.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (cached && !cacheValid) {
                // 版本或数量不一致，清理旧缓存
                durPrefs.edit().clear().apply();
            }
        } catch (Exception ignore) {}

        // 兜底：若上面未命中缓存，稍微延迟再异步加载与缓存
        long defer = 1200;
        try {
            // Math.max keeps the delay at least 600 ms; with defer at 1200 the delay is 1200 ms.
            // On a cache hit the posted call returns immediately because systemDurationsLoaded is
            // already true.
            postDelayed(this::loadSystemDurationsAsync, Math.max(600, defer));
        } catch (Exception ignore) {
            postDelayed(this::loadSystemDurationsAsync, 1200);
        }

        // Loaded before the adapter is created so its first bind already shows hearts; the two
        // local sets are needed before any local item is built.
        loadFavoriteStatuses(context);
        localFavoriteUris = loadLocalFavoriteUris(context);
        deletedLocalUris = loadDeletedLocalUris(context);
        
        // 检查是否有收藏的音乐
        for (boolean status : favoriteStatuses) {
            // hasFavorites starts from the stored flags; saveFavoriteStatus and getNextMusicIndex
            // recompute it later.
            if (status) {
                hasFavorites = true;
                break;
            }
        }

        // The divider decoration is added only when the drawable resolves.
        musicList.setLayoutManager(new LinearLayoutManager(context));
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.music_item_divider);
        if (divider != null) {
            musicList.addItemDecoration(new MusicItemDecoration(divider));
        }

        // 设置RecyclerView预缓存项，提高滚动性能
        musicList.setItemViewCacheSize(12);

        adapter = new MusicAdapter();
        // Stable ids come from getItemId, which returns the position; the bundled list never
        // reorders, so a position is a fixed identity.
        adapter.setHasStableIds(true);
        musicList.setAdapter(adapter);

        // 铃声来源切换
        if (rgRingtoneSource != null) {
            rgRingtoneSource.setOnCheckedChangeListener((group, checkedId) -> {
                // The listener also fires when init calls setChecked below, so a restored source
                // goes through the same switch as a tap; checking a button that is already checked
                // does not fire it again.
                if (checkedId == R.id.rbSystemRingtone) {
                    saveRingtoneSource(getContext(), "system");
                    switchToSystemAdapter();
                    // 系统铃声：隐藏刷新与编辑按钮
                    if (refreshButton != null) refreshButton.setVisibility(GONE);
                    if (editButton != null) editButton.setVisibility(GONE);
                    // 关闭编辑模式
                    if (localAdapter != null) localAdapter.setEditMode(false);
                    isLocalEditMode = false;
                    // 若当前正在播放系统铃声，保持定位在播放项
                    post(() -> {
                        // Posted so the scroll runs after the adapter swap has been laid out.
                        if (isSystemPlaybackActive) {
                            scrollToCurrentMusic();
                        }
                    });
                } else if (checkedId == R.id.rbLocalRingtone) {
                    saveRingtoneSource(getContext(), "local");
                    // 本地铃声：显示刷新与编辑按钮
                    if (refreshButton != null) refreshButton.setVisibility(VISIBLE);
                    if (editButton != null) editButton.setVisibility(VISIBLE);
                    // 切换时默认退出编辑模式
                    if (localAdapter != null) localAdapter.setEditMode(false);
                    isLocalEditMode = false;
                    // Edit mode is reset before the list loads, so rows never come back showing
                    // delete icons from an earlier toggle.
                    loadAndSwitchToLocalAdapter();
                    // 切换后，若当前正在播放本地音乐，定位到正在播放的项（而非收藏）
                    post(() -> {
                        // If a scan is still running, the adapter may hold no marked row yet;
                        // nothing scrolls then, and applyLocalMusicList positions the list when
                        // the data arrives.
                        if (isLocalPlaybackActive && localAdapter != null) {
                            int pos = localAdapter.getCurrentPlayingPosition();
                            if (pos >= 0) {
                                RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                                if (lm instanceof LinearLayoutManager) {
                                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                                } else {
                                    musicList.scrollToPosition(pos);
                                }
                            }
                        }
                    });
                }
            });
        }

        // 刷新本地音乐列表
        if (refreshButton != null) {
            // The three add and refresh entry points behave alike: debounce, show the hint, then
            // let forceRefreshLocalMusic either scan MediaStore or open the picker.
            refreshButton.setOnClickListener(v -> {
                long now = SystemClock.elapsedRealtime();
                if (now - lastRefreshClickMs < REFRESH_DEBOUNCE_MS) return; // 防抖
                lastRefreshClickMs = now;
                Toast.makeText(getContext(), cs("请选择本地音乐路径"), Toast.LENGTH_SHORT).show();
                forceRefreshLocalMusic();
            });
        }

        // 编辑模式切换
        if (editButton != null) {
            editButton.setOnClickListener(v -> {
                // Ignored until a local list with at least one row exists, so the toggle has no
                // effect on an empty or not yet built list.
                if (localAdapter == null || localAdapter.getItemCount() == 0) return;
                isLocalEditMode = !isLocalEditMode;
                if (localAdapter != null) localAdapter.setEditMode(isLocalEditMode);
                // 同步按钮视觉状态
                try {
                    if (isLocalEditMode) {
                        // The tint marks edit mode; showEmptyLocalState clears it when the list
                        // becomes empty.
                        editButton.setColorFilter(0xFF4CAF50);
                    } else {
                        editButton.clearColorFilter();
                    }
                } catch (Exception ignore) {}
                Toast.makeText(getContext(), cs(isLocalEditMode ? "已进入编辑模式" : "已退出编辑模式"), Toast.LENGTH_SHORT).show();
            });
        }

        // 添加音乐：与刷新一致
        if (addMusicButton != null) {
            addMusicButton.setOnClickListener(v -> {
                long now = SystemClock.elapsedRealtime();
                if (now - lastRefreshClickMs < REFRESH_DEBOUNCE_MS) return; // 防抖
                lastRefreshClickMs = now;
                Toast.makeText(getContext(), cs("请选择本地音乐路径"), Toast.LENGTH_SHORT).show();
                forceRefreshLocalMusic();
            });
        }

        // 空态区域点击：也触发刷新逻辑（即本地音乐添加）
        if (noMusicContainer != null) {
            noMusicContainer.setOnClickListener(v -> {
                long now = SystemClock.elapsedRealtime();
                if (now - lastRefreshClickMs < REFRESH_DEBOUNCE_MS) return; // 防抖
                lastRefreshClickMs = now;
                Toast.makeText(getContext(), cs("请选择本地音乐路径"), Toast.LENGTH_SHORT).show();
                forceRefreshLocalMusic();
            });
        }

        // 优先以播放源判定RadioButton；若无记录则回退为铃声来源
        String playbackSource = null;
        // KEY_PLAYBACK_SOURCE wins because it records what last played; only when it was never
        // written does the radio choice from saveRingtoneSource decide, and loadRingtoneSource
        // defaults that to system.
        try { playbackSource = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYBACK_SOURCE, null); } catch (Exception ignore) {}
        if (SOURCE_LOCAL.equals(playbackSource)) {
            if (rbLocalRingtone != null) rbLocalRingtone.setChecked(true);
        } else if (SOURCE_SYSTEM.equals(playbackSource)) {
            if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
        } else {
            String savedSource = loadRingtoneSource(getContext());
            if (SOURCE_LOCAL.equals(savedSource)) {
                if (rbLocalRingtone != null) rbLocalRingtone.setChecked(true);
            } else if (SOURCE_SYSTEM.equals(savedSource)) {
                if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
            }
        }

        // 确保 currentMusicIndex 在有效范围内
        if (currentMusicIndex < 0 || currentMusicIndex >= musicTitles.size()) {
            // A static index from an earlier session can lie outside the twelve rows; for example
            // -1 or 12 becomes 0 before any row or asset lookup uses it.
            currentMusicIndex = 0;
        }

        // 恢复播放状态
        if (isFirstInit) {
            // 首次初始化，设置为不播放状态
            isPlaying = false;
            // Only the first view in the process forces a paused start; later views go through
            // restorePlaybackState.
            isFirstInit = false;
        } else {
            // 非首次初始化，恢复之前的播放状态
            restorePlaybackState(context);
        }

        // 优化滚动监听
        musicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scroll state only flips isScrolling; the ticker reads it to skip repaints and
            // stretch its interval.
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动停止，恢复正常更新频率
                    isScrolling = false;
                    LogUtils.INSTANCE.d(TAG, "滚动停止");
                    // 滚动停止后，延迟更新一次UI状态
                    handler.postDelayed(() -> {
                        // 100 ms after scrolling stops, the current bundled row is rebound once so
                        // its time catches up with what was skipped during the scroll.
                        if (isPlaying && mediaPlayer != null) {
                            adapter.notifyItemChanged(currentMusicIndex);
                        }
                    }, 100);
                } else {
                    // 开始滚动，降低更新频率
                    isScrolling = true;
                    LogUtils.INSTANCE.d(TAG, "开始滚动");
                }
            }
        });

        // 设置列表高度，显示5个条目
        post(() -> {
            // Posted so resources are read after construction finishes. The cap is five rows: if
            // recording_item_height resolves to 60 px, the list height becomes 300 px; it stays 0
            // when the empty local state was shown first.
            try {
                int itemHeight = getResources().getDimensionPixelSize(R.dimen.recording_item_height);
                this.maxMusicListHeight = itemHeight * 5;
                ViewGroup.LayoutParams params = musicList.getLayoutParams();
                // 空态渲染时保持 0，否则套用最大高度
                params.height = showingEmptyLocalState ? 0 : this.maxMusicListHeight;
                musicList.setLayoutParams(params);
                musicList.setVerticalScrollBarEnabled(false);
                musicList.setScrollbarFadingEnabled(true);
                musicList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "设置音乐列表高度失败", e);
            }
        });

        // 初始化后避免被前面的恢复逻辑再触发播放，确保首次进入保持暂停
        pendingRestore = false;
    }

    // 统一停止任何播放并清除UI状态
    private void stopAnyPlaybackAndClearUI() {
        // Combines releaseMediaPlayer with clearing both source flags and the local playing
        // marker; the old local row is repainted so its pause icon turns back into play. Both
        // adapters are refreshed, so it can be called whichever list was active.
        try { releaseMediaPlayer(); } catch (Exception ignore) {}
        isPlaying = false; isLocalPlaybackActive = false; isSystemPlaybackActive = false;
        if (adapter != null) { try { adapter.notifyDataSetChanged(); } catch (Exception ignore) {} }
        if (localAdapter != null) { int old = localAdapter.getCurrentPlayingPosition(); localAdapter.setCurrentPlayingPosition(-1); if (old >= 0) { try { localAdapter.notifyItemChanged(old); } catch (Exception ignore) {} } }
    }

    private void checkMusicFiles(Context context) {
        try {
            boolean hasMissingFiles = false;
            for (String path : musicAssetPaths) {
                boolean exists = false;
                try {
                    exists = AssetDecryptor.INSTANCE.exists(context, path);
                } catch (Exception ignore) {}
                
                // A path whose existence check throws counts as missing; one toast covers any
                // number of missing files.
                if (!exists) {
                    LogUtils.INSTANCE.w(TAG, "警告: 音乐文件不存在: " + path);
                    hasMissingFiles = true;
                }
            }
            
            if (hasMissingFiles) {
                post(() -> {
                    Toast.makeText(context, cs("警告: 部分音乐文件缺失"), Toast.LENGTH_SHORT).show();
                });
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "检查音乐文件时出错: " + e.getMessage(), e);
        }
    }

    // 收藏状态持久化方法
    private void loadFavoriteStatuses(Context context) {
        // Favourites are stored one boolean per index under KEY_FAVORITES plus the index, so track
        // 6 uses the key favorites_6.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < favoriteStatuses.length; i++) {
            // 如果没有缓存，为默认收藏位置（第7首，索引6）设置默认值
            if (i == 6) {
                // Index 6 defaults to true, so on a fresh install one bundled track starts as a
                // favourite and getNextMusicIndex keeps returning to it alone until the user
                // changes favourites.
                favoriteStatuses[i] = prefs.getBoolean(KEY_FAVORITES + i, true);
            } else {
                favoriteStatuses[i] = prefs.getBoolean(KEY_FAVORITES + i, false);
            }
        }
    }

    /**
     * The caller flips favoriteStatuses before calling; this method writes that one key and then
     * recomputes hasFavorites from the whole array, not from the saved value.
     */
    private void saveFavoriteStatus(Context context, int position, boolean isFavorite) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_FAVORITES + position, isFavorite);
        editor.apply();
        // 立即刷新收藏标志
        boolean anyFav = false;
        for (boolean v : favoriteStatuses) { if (v) { anyFav = true; break; } }
        hasFavorites = anyFav;
    }

    // 启动NEW抖动动画
    private void startNewBadgeAnimation(TextView newBadge) {
        // Three infinite one-second animators pulse scale and alpha together. They are stored as
        // an array in the badge's tag keyed by R.id.tvNewBadge so stopNewBadgeAnimation can find
        // and cancel them; stopping first keeps repeated binds of the same row from stacking
        // animators.
        if (newBadge == null) return;
        // 停止已有动画
        stopNewBadgeAnimation(newBadge);
        
        // 同时抖动缩放与透明度，动画保存在tag中便于回收时取消
        android.animation.ObjectAnimator scaleXAnimator = android.animation.ObjectAnimator.ofFloat(
                newBadge, "scaleX", 1f, 1.15f, 1f);
        android.animation.ObjectAnimator scaleYAnimator = android.animation.ObjectAnimator.ofFloat(
                newBadge, "scaleY", 1f, 1.15f, 1f);
        android.animation.ObjectAnimator alphaAnimator = android.animation.ObjectAnimator.ofFloat(
                newBadge, "alpha", 1f, 0.7f, 1f);
        
        android.view.animation.AccelerateDecelerateInterpolator interpolator = 
            new android.view.animation.AccelerateDecelerateInterpolator();
        
        for (android.animation.ObjectAnimator a : new android.animation.ObjectAnimator[]{scaleXAnimator, scaleYAnimator, alphaAnimator}) {
            a.setDuration(1000);
            a.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
            a.setRepeatMode(android.animation.ObjectAnimator.RESTART);
            a.setInterpolator(interpolator);
            a.start();
        }
        
        newBadge.setTag(R.id.tvNewBadge, new android.animation.ObjectAnimator[]{scaleXAnimator, scaleYAnimator, alphaAnimator});
    }

    private void stopNewBadgeAnimation(TextView newBadge) {
        if (newBadge == null) return;
        Object tag = newBadge.getTag(R.id.tvNewBadge);
        if (tag instanceof android.animation.ObjectAnimator[]) {
            for (android.animation.ObjectAnimator a : (android.animation.ObjectAnimator[]) tag) {
                a.cancel();
            }
        }
        // Cancel leaves the properties wherever the animation was, so scale and alpha are reset to
        // 1 after clearing the tag.
        newBadge.setTag(R.id.tvNewBadge, null);
        newBadge.setScaleX(1f);
        newBadge.setScaleY(1f);
        newBadge.setAlpha(1f);
    }

    /**
     * Handles a tap on a bundled row. Example: with index 3 playing, tapping row 3 pauses, tapping
     * it again resumes, and tapping row 5 sets the index to 5 and starts that track; if a local
     * track was playing, any tap stops it first and starts the tapped bundled track.
     */
    private void togglePlay(int position) {
        try {
            LogUtils.INSTANCE.d(TAG, "togglePlay: 点击位置 " + position + 
                " 当前索引 " + currentMusicIndex + 
                " 是否播放 " + isPlaying + 
                " MediaPlayer=" + (mediaPlayer != null));

            // 如果当前处于本地播放模式，切换到系统模式并播放所点歌曲
            if (isLocalPlaybackActive) {
                LogUtils.INSTANCE.d(TAG, "togglePlay: 当前为本地来源，切换到系统来源并播放所点歌曲");
                // 停止本地并清理UI
                stopAnyPlaybackAndClearUI();
                // 切换来源标记
                isSystemPlaybackActive = true;
                isLocalPlaybackActive = false;
                savePlaybackSource(getContext(), SOURCE_SYSTEM);
                // 设置目标索引并播放系统音乐
                currentMusicIndex = Math.max(0, Math.min(position, musicTitles.size() - 1));
                // The index was clamped into 0..size-1 just before this call, so for example 15
                // would have become 11.
                playCurrentMusic();
                savePlaybackState(getContext());
                return;
            }

            // currentMusicIndex is static, so an index carried over from an earlier view can match
            // the tapped row while no player exists yet; the null check below covers that first
            // tap.
            if (currentMusicIndex == position && isPlaying) {
                LogUtils.INSTANCE.d(TAG, "togglePlay: 暂停当前音乐");
                // 点击正在播放的音乐，暂停
                pauseMusic();
            } else if (currentMusicIndex == position && !isPlaying) {
                LogUtils.INSTANCE.d(TAG, "togglePlay: 恢复播放当前音乐");
                // 点击已暂停的音乐，恢复播放
                if (mediaPlayer == null) {
                    // MediaPlayer为null时直接重新播放
                    LogUtils.INSTANCE.d(TAG, "togglePlay: 首次点击，MediaPlayer为null，直接播放新音乐");
                    // Without a player there is nothing to resume, so the track is started from
                    // the beginning.
                    playCurrentMusic();
                } else {
                    resumeMusic();
                }
            } else {
                LogUtils.INSTANCE.d(TAG, "togglePlay: 播放新选择的歌曲，位置: " + position);
                // 点击其他音乐，播放新音乐
                currentMusicIndex = position;
                playCurrentMusic();
            }
            // 保存播放状态
            savePlaybackState(getContext());
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "togglePlay异常: " + e.getMessage(), e);
            Toast.makeText(getContext(), cs("播放失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void pauseMusic() {
        // Does nothing unless the player is actually playing, so the flag, saved state and ticker
        // stay as they were otherwise.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
            // 状态变化时保存状态
            savePlaybackState(getContext());
            // Stopping the ticker before the full refresh lets the row show its total duration
            // again instead of a frozen elapsed time.
            handler.removeCallbacks(updateTimeRunnable);
            adapter.notifyDataSetChanged();
        }
    }

    private void resumeMusic() {
        LogUtils.INSTANCE.d(TAG, "resumeMusic: 开始恢复播放，mediaPlayer=" + (mediaPlayer != null));
        if (mediaPlayer != null) {
            try {
                // 检查MediaPlayer状态是否有效
                boolean isValid = true;
                // getDuration throws IllegalStateException when the player is not in a prepared,
                // started or paused state, so it serves as a probe; a failing probe restarts the
                // track from scratch through playCurrentMusic.
                try {
                    mediaPlayer.getDuration();
                } catch (IllegalStateException e) {
                    LogUtils.INSTANCE.e(TAG, "resumeMusic: MediaPlayer状态无效", e);
                    isValid = false;
                }
                
                if (!isValid) {
                    LogUtils.INSTANCE.d(TAG, "resumeMusic: MediaPlayer状态无效，重新播放");
                    playCurrentMusic();
                    return;
                }
                
                mediaPlayer.start();
                isPlaying = true;
                LogUtils.INSTANCE.d(TAG, "resumeMusic: 恢复播放成功");
                if (!isScrolling) {
                    handler.post(updateTimeRunnable);
                }
                adapter.notifyDataSetChanged();
                savePlaybackState(getContext());
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "resumeMusic失败: " + e.getMessage(), e);
                // 如果恢复播放失败，尝试重新播放
                Toast.makeText(getContext(), cs("恢复播放失败，尝试重新播放"), Toast.LENGTH_SHORT).show();
                playCurrentMusic();
            }
        } else {
            LogUtils.INSTANCE.w(TAG, "resumeMusic: MediaPlayer为null，改为播放新音乐");
            playCurrentMusic();
        }
    }

    /**
     * Plays musicAssetPaths[currentMusicIndex] on the shared player: the old player is stopped and
     * reset, or replaced if that fails, the asset file is set as data source, prepared
     * synchronously on the calling thread and started. On success it marks and saves the system
     * source, clears the local playing row and restarts the ticker; on failure it toasts and
     * releases the player.
     */
    private void playCurrentMusic() {
        if (isInitializing) {
            LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 正在初始化中，跳过");
            return;
        }

        try {
            // Cleared in the finally below and in the outer catch, so every exit path leaves later
            // calls able to start a track.
            isInitializing = true;
            LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 开始播放音乐");

            // 获取当前音乐文件路径
            String musicFilePath = musicAssetPaths.get(currentMusicIndex);
            
            // 重置或创建MediaPlayer
            if (staticMediaPlayer != null) {
                // reset returns a used player to its idle state, the state in which setDataSource
                // is accepted; if stop or reset throws, the player is released and a fresh one is
                // made below.
                try {
                    if (staticMediaPlayer.isPlaying()) {
                        staticMediaPlayer.stop();
                    }
                    staticMediaPlayer.reset();
                } catch (Exception e) {
                    LogUtils.INSTANCE.e(TAG, "playCurrentMusic: 重置静态MediaPlayer失败", e);
                    staticMediaPlayer.release();
                    staticMediaPlayer = null;
                }
            }
            
            if (staticMediaPlayer == null) {
                staticMediaPlayer = new MediaPlayer();
            }
            
            // From here the instance field and the static field refer to the same player.
            mediaPlayer = staticMediaPlayer;
            
            try {
                // 通过AssetDecryptor打开文件
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 开始打开音乐文件: " + musicFilePath);
                // AssetDecryptor supplies a File; its absolute path becomes the data source below.
                File musicFile = AssetDecryptor.INSTANCE.openFile(getContext(), musicFilePath);
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 成功打开音乐文件");

                // 设置播放监听器
                setupMediaPlayerListeners(musicFilePath);

                // 设置数据源并同步准备
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 开始设置数据源");
                mediaPlayer.setDataSource(musicFile.getAbsolutePath());
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 数据源设置成功，开始同步准备");
                // prepare blocks until the file is ready; the callers here reach this method from
                // clicks and posted runnables on the UI thread.
                mediaPlayer.prepare(); // 同步准备
                // 播放并同步状态
                mediaPlayer.start();
                isPlaying = true;
                isSystemPlaybackActive = true;
                isLocalPlaybackActive = false;
                savePlaybackSource(getContext(), SOURCE_SYSTEM);
                // Only one list shows a playing row: starting a bundled track clears the local
                // marker.
                clearLocalPlayingUI();
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 播放开始");
                // The row refresh and scroll are posted so they run after the state flags above
                // are all set.
                post(() -> {
                    if (adapter != null) {
                        adapter.notifyItemChanged(currentMusicIndex);
                        try { scrollToCurrentMusic(); } catch (Exception ignore) {}
                    }
                });

                // 刷新进度轮询
                handler.removeCallbacks(updateTimeRunnable);
                // Removing before posting keeps a single ticker chain even if one was already
                // running.
                handler.post(updateTimeRunnable);
                
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "playCurrentMusic: 播放失败: " + e.getMessage(), e);
                Toast.makeText(getContext(), cs("播放失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
                releaseMediaPlayer();
            } finally {
                isInitializing = false;
            }
            
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "playCurrentMusic: 播放过程发生异常: " + e.getMessage(), e);
            isInitializing = false;
        }
    }

    private void setupMediaPlayerListeners(String musicFilePath) {
        // The listeners read the instance mediaPlayer and adapter fields when each event arrives,
        // so they act on whatever player this view holds at that moment.
        if (mediaPlayer == null) return;
        
        // 准备完成监听器 - 准备完成后立即开始播放
        mediaPlayer.setOnPreparedListener(mp -> {
            // Starts playback when a prepare completes; the seek to 0 applies only when the player
            // is not already playing.
            try {
                LogUtils.INSTANCE.d(TAG, "onPrepared: MediaPlayer准备完成，开始播放");
                // 确保从头开始播放
                if (!mp.isPlaying()) mp.seekTo(0);
                mp.start();
                isPlaying = true;
                LogUtils.INSTANCE.d(TAG, "onPrepared: 播放开始，设置isPlaying=true");
                if (!isScrolling) {
                    handler.post(updateTimeRunnable);
                    LogUtils.INSTANCE.d(TAG, "onPrepared: 启动更新播放时间的Handler");
                }
                adapter.notifyDataSetChanged();
                LogUtils.INSTANCE.d(TAG, "onPrepared: 通知适配器更新UI");
                LogUtils.INSTANCE.d(TAG, "onPrepared: 准备完成，音乐正在播放: " + musicFilePath);
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "onPrepared: 播放准备完成后播放失败: " + e.getMessage(), e);
                Toast.makeText(getContext(), cs("播放失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        
        // 完成监听器
        mediaPlayer.setOnCompletionListener(mp -> {
            LogUtils.INSTANCE.d(TAG, "onCompletion: 音乐播放完成");
            // Completion from a player this view no longer holds is ignored, for example one
            // replaced after the callback was queued.
            if (mp == null || !mp.equals(mediaPlayer)) return;
            
            // 计算下一首要播放的音乐索引
            try {
                int nextIndex = getNextMusicIndex();
                LogUtils.INSTANCE.d(TAG, "播放完成，下一首索引: " + nextIndex + "，当前索引: " + currentMusicIndex);
                // When the next index equals the current one, the track loops in place. Example:
                // with favourites {6} only and track 6 ending, getNextMusicIndex returns 6, so the
                // player seeks to 0 and restarts instead of being rebuilt.
                if (nextIndex != currentMusicIndex) {
                    handler.removeCallbacks(updateTimeRunnable);
                    final int oldIndex = currentMusicIndex;
                    isPlaying = false; // 立即切换按钮，避免UI仍显示“暂停”
                    // 刷新 UI 并异步执行重播，避免卡住主线程
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        // The repaint, release, index change, save and restart run later on the
                        // main thread, outside this listener, in that order: the old row is
                        // repainted first, then the next track starts and its row is repainted.
                        adapter.notifyItemChanged(oldIndex);
                        // 现在再释放当前播放器并切到下一首
                        releaseMediaPlayer();
                        currentMusicIndex = nextIndex;
                        savePlaybackState(getContext());
                        playCurrentMusic();
                        adapter.notifyItemChanged(currentMusicIndex);
                    });
                } else {
                    try {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        savePlaybackState(getContext());
                        adapter.notifyItemChanged(currentMusicIndex);
                    } catch (Exception e) {
                        LogUtils.INSTANCE.e(TAG, "重新播放当前歌曲失败: " + e.getMessage(), e);
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            playCurrentMusic();
                            savePlaybackState(getContext());
                        });
                    }
                }
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "播放完成回调中发生错误: " + e.getMessage(), e);
                // Fallback when choosing the next index throws: plain order with wrap-around, so
                // index 11 of 12 goes to 0.
                int nextIndex = (currentMusicIndex + 1) % musicTitles.size();
                final int oldIndex = currentMusicIndex;
                isPlaying = false;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    adapter.notifyItemChanged(oldIndex);
                    currentMusicIndex = nextIndex;
                    savePlaybackState(getContext());
                    playCurrentMusic();
                });
            }
        });

        // 错误监听器
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error handled, which per MediaPlayer keeps
            // OnCompletionListener from running for it. MEDIA_ERROR_UNKNOWN rebuilds the player
            // for the same file and keeps playing; every other code releases the player and clears
            // the playing state.
            LogUtils.INSTANCE.w(TAG, "onError: MediaPlayer错误: what=" + what + ", extra=" + extra);
            String errorMessage;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorMessage = "未知媒体错误(" + what + "," + extra + ")";
                    reinitializeMediaPlayer(musicFilePath);
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorMessage = "媒体服务器故障(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorMessage = "媒体I/O错误(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorMessage = "不支持的媒体格式(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorMessage = "媒体格式错误(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorMessage = "媒体操作超时(" + what + "," + extra + ")";
                    break;
                default:
                    errorMessage = "播放错误(" + what + "," + extra + ")";
                    break;
            }
            
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) return true;
            releaseMediaPlayer();
            isPlaying = false;
            post(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
            return true;
        });
    }

    /**
     * Replaces the player with a new one for the same asset: release, new player published to both
     * fields, listeners re-registered, file set, music usage attributes applied, synchronous
     * prepare, start. Any failure releases the player and clears the playing state; an unknown
     * error from the new player comes back here again through its error listener.
     */
    private void reinitializeMediaPlayer(String musicFilePath) {
        try {
            LogUtils.INSTANCE.d(TAG, "reinitializeMediaPlayer: 尝试重新初始化MediaPlayer");
            releaseMediaPlayer();
            mediaPlayer = new MediaPlayer();
            staticMediaPlayer = mediaPlayer;
            setupMediaPlayerListeners(musicFilePath);
            File musicFile = AssetDecryptor.INSTANCE.openFile(getContext(), musicFilePath);
            mediaPlayer.setDataSource(musicFile.getAbsolutePath());
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;
            // releaseMediaPlayer above cleared both source flags, so the system flag is set again
            // once the new player has started.
            isSystemPlaybackActive = true;
            adapter.notifyDataSetChanged();
            if (!isScrolling) {
                handler.post(updateTimeRunnable);
            }
            LogUtils.INSTANCE.d(TAG, "reinitializeMediaPlayer: 重新初始化成功");
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "reinitializeMediaPlayer: 重新初始化失败: " + e.getMessage(), e);
            isPlaying = false;
            releaseMediaPlayer();
            adapter.notifyDataSetChanged();
        }
    }

    // 释放播放器资源，并重置播放状态与UI
    private void releaseMediaPlayer() {
        // Nothing happens, flags included, when neither field holds a player.
        if (mediaPlayer != null || staticMediaPlayer != null) {
            final MediaPlayer temp = mediaPlayer;
            final MediaPlayer globalTemp = staticMediaPlayer;
            try {
                // 先清引用，避免并发再次访问
                mediaPlayer = null;
                // Both fields are nulled before the stop, reset and release calls, so code reading
                // them during teardown sees no player; the static player is torn down separately
                // only when it is a different object.
                staticMediaPlayer = null;
                if (temp != null) {
                    try { if (temp.isPlaying()) temp.stop(); } catch (Exception ignore) {}
                    try { temp.reset(); } catch (Exception ignore) {}
                    try { temp.release(); } catch (Exception ignore) {}
                }
                if (globalTemp != null && globalTemp != temp) {
                    try { if (globalTemp.isPlaying()) globalTemp.stop(); } catch (Exception ignore) {}
                    try { globalTemp.reset(); } catch (Exception ignore) {}
                    try { globalTemp.release(); } catch (Exception ignore) {}
                }
                LogUtils.INSTANCE.d(TAG, "releaseMediaPlayer: MediaPlayer资源已释放");
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "releaseMediaPlayer: 释放MediaPlayer资源失败", e);
            } finally {
                // Runs whenever a player existed: it clears all playing flags, stops the ticker,
                // repaints the bundled list and drops the local playing marker.
                isPlaying = false; isLocalPlaybackActive = false; isSystemPlaybackActive = false;
                handler.removeCallbacks(updateTimeRunnable);
                if (adapter != null) { try { adapter.notifyDataSetChanged(); } catch (Exception ignore) {} }
                if (localAdapter != null) { try { localAdapter.setCurrentPlayingPosition(-1); } catch (Exception ignore) {} }
            }
        }
    }

    // 暂停更新，供外部调用
    public void pauseUpdate() {
        // Only stops the row timer; audio keeps playing until something pauses or releases the
        // player.
        handler.removeCallbacks(updateTimeRunnable);
    }

    // 恢复更新，供外部调用
    public void resumeUpdate() {
        // Restarts the timer only when this view holds a player and its flag says playing;
        // remove-then-post prevents two chains.
        if (isPlaying && mediaPlayer != null) {
            handler.removeCallbacks(updateTimeRunnable); // 确保移除旧的更新
            handler.post(updateTimeRunnable); // 重新启动新的更新
        }
    }

    /**
     * The player is paused and kept, so a later tap on the same row resumes from the paused
     * position.
     */
    public void stopMusic() {
        // 只暂停播放，不释放资源
        pauseMusic();
    }

    public void release() {
        release(true);
    }

    /**
     * With stopPlayback false only the timer stops and the shared player keeps playing for the
     * next view to adopt in onAttachedToWindow. With true both references are stopped, released
     * and nulled; source flags and adapters are left as they were.
     */
    public void release(boolean stopPlayback) {
        // 移除所有回调，避免内存泄漏
        handler.removeCallbacks(updateTimeRunnable);
        if (!stopPlayback) {
            // 只移除回调，不停止播放
            return;
        }
        // 释放静态 mediaPlayer 与实例 mediaPlayer
        try {
            if (mediaPlayer != null) {
                try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); } catch (Exception ignore) {}
                try { mediaPlayer.reset(); } catch (Exception ignore) {}
                try { mediaPlayer.release(); } catch (Exception ignore) {}
            }
            if (staticMediaPlayer != null && staticMediaPlayer != mediaPlayer) {
                try { if (staticMediaPlayer.isPlaying()) staticMediaPlayer.stop(); } catch (Exception ignore) {}
                try { staticMediaPlayer.reset(); } catch (Exception ignore) {}
                try { staticMediaPlayer.release(); } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
        mediaPlayer = null;
        staticMediaPlayer = null;
        isPlaying = false;
    }

    // 供外部在需要停止全局播放时调用
    public static void stopGlobalPlayback() {
        // Static, so callable without a view instance. It releases only the shared player and
        // clears the static playing flag.
        try {
            if (staticMediaPlayer != null) {
                try { if (staticMediaPlayer.isPlaying()) staticMediaPlayer.stop(); } catch (Exception ignore) {}
                try { staticMediaPlayer.reset(); } catch (Exception ignore) {}
                try { staticMediaPlayer.release(); } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
        staticMediaPlayer = null;
        isPlaying = false;
    }

    // 公开：查询当前是否有音乐在播放（静态全局）
    public static boolean isGlobalMusicPlaying() {
        try {
            // Both the player and the flag must agree; any exception from a released player yields
            // false.
            return staticMediaPlayer != null && staticMediaPlayer.isPlaying() && isPlaying;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Rebuilds state when the view joins a window: a pending restore, the source flags from
     * KEY_PLAYBACK_SOURCE, the local list when it is the saved source, adoption of a still-running
     * shared player, a posted scroll, completion listeners rebound to this view, a check for a
     * missed completion, and finally the radio button matched to the real source.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pendingRestore) {
            restorePlaybackState(getContext());
        }
        // 按持久化的播放来源恢复来源标记
        try {
            // When no playback source was saved, both flags keep their current values.
            String src = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_PLAYBACK_SOURCE, null);
            if (SOURCE_SYSTEM.equals(src)) {
                isSystemPlaybackActive = true;
                isLocalPlaybackActive = false;
            } else if (SOURCE_LOCAL.equals(src)) {
                isLocalPlaybackActive = true;
                isSystemPlaybackActive = false;
            }
            if (SOURCE_LOCAL.equals(src)) {
                // 本地模式下恢复适配器与列表
                if (localAdapter == null || cachedLocalMusic == null) {
                    // A missing adapter or cache means this view has not built the local list yet,
                    // so it is restored or scanned now.
                    loadAndSwitchToLocalAdapter();
                } else {
                    // 如果播放中，确保当前位置
                    if (isPlaying) ensureLocalPlayingPositionFromPrefs();
                }
            }
        } catch (Exception ignore) {}

        // A player left by an earlier view is adopted here, and isPlaying is taken from the player
        // itself; it keeps its old value if that call throws.
        if (staticMediaPlayer != null) {
            mediaPlayer = staticMediaPlayer;
            try { isPlaying = mediaPlayer.isPlaying(); } catch (Exception ignore) {}
            if (isPlaying && !isScrolling) handler.post(updateTimeRunnable);
            // 统一刷新对应适配器
            if (isSystemPlaybackActive && adapter != null) {
                adapter.notifyDataSetChanged();
            } else if (isLocalPlaybackActive && localAdapter != null) {
                ensureLocalPlayingPositionFromPrefs();
                localAdapter.notifyDataSetChanged();
            }
        }

        // 布局完成后定位：播放中定位到播放项，否则定位到收藏项
        post(() -> {
            // Posted so it runs after layout. While playing it scrolls to the playing row;
            // otherwise it scrolls the first favourite to the top, or leaves the list where it is
            // when there are no favourites.
            try {
                if (isSystemPlaybackActive && adapter != null) {
                    if (isPlaying) {
                        scrollToCurrentMusic();
                    } else {
                        // 非播放时，将收藏置顶（若无收藏则保持当前）
                        int fav = getFirstSystemFavoriteIndex();
                        if (fav >= 0) {
                            RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(fav, 0);
                            } else {
                                musicList.scrollToPosition(fav);
                            }
                        }
                    }
                } else if (isLocalPlaybackActive && localAdapter != null) {
                    if (isPlaying) {
                        int pos = localAdapter.getCurrentPlayingPosition();
                        if (pos >= 0) {
                            RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                            } else {
                                musicList.scrollToPosition(pos);
                            }
                        } else {
                            ensureLocalPlayingPositionFromPrefs();
                        }
                    } else {
                        // 非播放时，将本地收藏置顶（若存在）
                        if (cachedLocalMusic == null) return;
                        // The return above only leaves this posted runnable when no local list is
                        // cached.
                        int favPos = -1;
                        for (int i = 0; i < cachedLocalMusic.size(); i++) {
                            LocalMusicItem it = cachedLocalMusic.get(i);
                            if (it != null && it.isFavorite) { favPos = i; break; }
                        }
                        if (favPos >= 0) {
                            RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(favPos, 0);
                            } else {
                                musicList.scrollToPosition(favPos);
                            }
                        }
                    }
                }
            } catch (Exception ignore) {}
        });

        // 确保本地适配器与播放完成监听器仍有效
        rebindLocalCompletionListenerIfNeeded();
        // Completion listeners set by an earlier view act on that view's fields; each rebind
        // points the shared player's completion at this instance, and each acts only when its
        // source flag is set.
        rebindSystemCompletionListenerIfNeeded();
        // 确保系统播放状态与UI同步
        ensureSystemPlaybackStateAfterResume();

        // 若RadioButton选择与真实播放源不一致，纠正为真实播放源
        try {
            // If the radio choice disagrees with the real source it is switched; setChecked fires
            // the radio listener, which swaps adapters and saves the ringtone source.
            if (rbLocalRingtone != null && rbSystemRingtone != null) {
                if (isLocalPlaybackActive && !rbLocalRingtone.isChecked()) {
                    rbLocalRingtone.setChecked(true);
                } else if (isSystemPlaybackActive && !rbSystemRingtone.isChecked()) {
                    rbSystemRingtone.setChecked(true);
                }
            }
        } catch (Exception ignore) {}
    }

    @Override
    protected void onDetachedFromWindow() {
        // 保存播放状态，但不释放实例
        savePlaybackState(getContext());
        // The shared player is not released here; only the state is saved and the timer callback
        // removed, so playback continues while the view is off screen.
        super.onDetachedFromWindow();
        // 移除Handler回调，避免内存泄漏
        handler.removeCallbacks(updateTimeRunnable);
    }

    // 计算下一首索引（优先收藏）
    private int getNextMusicIndex() {
        // Returns -1 only when there are no bundled titles. With favourites, playback cycles
        // through them in index order; without, through all tracks. Example: favourites {2, 6}:
        // after 6 comes 2, after 2 comes 6, and from non-favourite 4 the next is 2; with no
        // favourites, 11 is followed by 0.
        if (musicTitles.isEmpty()) return -1;

        // 仅考虑系统内置列表中的收藏项，顺序播放
        java.util.List<Integer> favIdx = new java.util.ArrayList<>();
        for (int i = 0; i < favoriteStatuses.length && i < musicTitles.size(); i++) {
            if (favoriteStatuses[i]) favIdx.add(i);
        }
        // Refreshing hasFavorites here keeps fullBind's heart styling in line with the array.
        hasFavorites = !favIdx.isEmpty();

        if (hasFavorites) {
            int size = favIdx.size();
            if (currentMusicIndex >= 0 && currentMusicIndex < musicTitles.size() && favoriteStatuses[currentMusicIndex]) {
                // 找到当前在收藏列表中的位置并取下一位
                int posInFav = -1;
                for (int k = 0; k < size; k++) if (favIdx.get(k) == currentMusicIndex) { posInFav = k; break; }
                // The current index is a favourite on this branch, so it is normally found in
                // favIdx; the first favourite is the fallback.
                if (posInFav == -1) return favIdx.get(0);
                int nextPos = (posInFav + 1) % size;
                return favIdx.get(nextPos);
            } else {
                // 当前不是收藏项，返回第一首收藏
                return favIdx.get(0);
            }
        }
        // 无收藏时，普通顺序
        return (currentMusicIndex + 1) % musicTitles.size();
    }

    // 保存播放状态
    private void savePlaybackState(Context context) {
        // All keys go into one apply call, so they are written together and asynchronously.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_CURRENT_MUSIC_INDEX, currentMusicIndex);
            editor.putBoolean(KEY_IS_PLAYING, isPlaying);
            if (mediaPlayer != null && isPlaying) {
                editor.putInt(KEY_CURRENT_POSITION, mediaPlayer.getCurrentPosition());
            }
            editor.apply();
            LogUtils.INSTANCE.d(TAG, "保存播放状态: index=" + currentMusicIndex + ", isPlaying=" + isPlaying);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "保存播放状态失败: " + e.getMessage(), e);
        }
    }

    // 恢复播放状态
    private void restorePlaybackState(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The stored index is used as read; the scroll below clamps it to at least 0.
            currentMusicIndex = prefs.getInt(KEY_CURRENT_MUSIC_INDEX, 0);
            boolean wasPlaying = prefs.getBoolean(KEY_IS_PLAYING, false);
            lastPlayPosition = prefs.getInt(KEY_CURRENT_POSITION, 0);

            // 定位到当前索引
            post(() -> {
                // The cast relies on the LinearLayoutManager set in init.
                if (musicList != null && musicList.getLayoutManager() != null) {
                    ((LinearLayoutManager) musicList.getLayoutManager())
                            .scrollToPositionWithOffset(Math.max(0, currentMusicIndex), 0);
                }
            });

            // 已有静态播放器时，沿用其播放状态
            if (staticMediaPlayer != null) {
                // An existing shared player takes priority over the saved flag, so the list shows
                // whatever that player is doing now.
                mediaPlayer = staticMediaPlayer;
                isPlaying = mediaPlayer.isPlaying();
                if (adapter != null) adapter.notifyDataSetChanged();
                if (isPlaying && !isScrolling) handler.post(updateTimeRunnable);
            } else {
                // 上次处于播放状态时，延迟恢复播放
                if (wasPlaying) {
                    // With no player but a saved playing state, playback restarts on the next
                    // frame and seeks to the saved position when it is above 0. Because
                    // playCurrentMusic prepares synchronously, the player has already started when
                    // the seek runs.
                    pendingRestore = true;
                    post(() -> {
                        if (pendingRestore) {
                            pendingRestore = false;
                            playCurrentMusic();
                            if (mediaPlayer != null && lastPlayPosition > 0) {
                                mediaPlayer.seekTo(lastPlayPosition);
                            }
                        }
                    });
                } else if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            LogUtils.INSTANCE.d(TAG, "恢复播放状态: index=" + currentMusicIndex + ", wasPlaying=" + wasPlaying + ", position=" + lastPlayPosition);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "恢复播放状态失败: " + e.getMessage(), e);
        }
    }

    // 定位到当前播放歌曲
    private void scrollToCurrentMusic() {
        // The post delays the scroll until after pending layout, so it also lands correctly right
        // after an adapter swap.
        if (musicList == null || musicList.getLayoutManager() == null) return;
        // 延迟到布局完成后定位
        post(() -> ((LinearLayoutManager) musicList.getLayoutManager())
                .scrollToPositionWithOffset(Math.max(0, currentMusicIndex), 0));
    }

    // 供外部调用的保存/恢复方法
    public void saveState() {
        // Public wrappers let a host persist and reload the playback state around its own
        // lifecycle.
        savePlaybackState(getContext()); // 保存播放状态
    }

    public void restoreState() {
        restorePlaybackState(getContext());
    }

    // 音频读取权限检查
    private boolean hasAudioReadPermission(Context ctx) {
        // Below API 33 this reports true without any check; at 33 and above it checks
        // READ_MEDIA_AUDIO.
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Android 13 以下返回true
        return true;
    }

    // 本地音频扫描权限：Android 13+ 需 READ_MEDIA_AUDIO，低版本视为不可扫描
    private boolean canScanLocalAudio(Context ctx) {
        // Unlike hasAudioReadPermission, this reports false below API 33, so on those versions the
        // local list comes only from cached or picked URIs and refresh opens the file picker, or
        // shows a hint when no picker handler is set.
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    // 切换到系统铃声适配器
    private void switchToSystemAdapter() {
        // Attaches the bundled adapter and hides the empty local layout; then, only when nothing
        // is playing and a favourite exists, scrolls that first favourite to the top.
        int fav;
        try {
            if (adapter == null) {
                adapter = new MusicAdapter();
                adapter.setHasStableIds(true);
            }
            musicList.setAdapter(adapter);
            // 从本地音乐切回系统铃声时，确保隐藏空态并恢复列表样式/占位
            hideEmptyLocalState();
            // 系统列表切入后，如未播放，将收藏置顶；如正在播放，保持定位在正在播放处
            if (isPlaying) return;
            fav = getFirstSystemFavoriteIndex();
            if (fav < 0) return;
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "切换系统铃声适配器失败", e);
            return;
        }
        try {
            RecyclerView.LayoutManager lm = musicList.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(fav, 0);
            } else {
                musicList.scrollToPosition(fav);
            }
        } catch (Exception ignore) {}
    }

    // 持久化铃声来源
    private void saveRingtoneSource(Context ctx, String source) {
        // Stores the radio choice only; the play paths save the playback source separately through
        // savePlaybackSource.
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_RINGTONE_SOURCE, source).apply();
        } catch (Exception ignore) {}
    }
    private String loadRingtoneSource(Context ctx) {
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Defaults to system when nothing is saved or the read fails.
            return prefs.getString(KEY_RINGTONE_SOURCE, "system");
        } catch (Exception e) {
            return "system";
        }
    }

    private void loadAndSwitchToLocalAdapter() {
        // Without scan permission: use a non-empty cache, else rebuild from saved picked URIs,
        // else show the empty state. With permission: use any cache, even an empty one, else scan
        // once on the background executor. A thrown exception switches back to the system list and
        // saves that choice.
        try {
            // 检查是否可以扫描本地音频：若受限则优先尝试持久化恢复，其次显示空态引导选择
            if (!canScanLocalAudio(getContext())) {
                // 已经有缓存则直接使用
                if (cachedLocalMusic != null && !cachedLocalMusic.isEmpty()) {
                    applyLocalMusicList(cachedLocalMusic);
                    return;
                }
                // 尝试从持久化恢复
                List<LocalMusicItem> restored = restoreLocalMusicFromUris(getContext());
                // Restored items become the cache, so a later switch back to local reuses them
                // without querying each URI again.
                if (restored != null && !restored.isEmpty()) {
                    cachedLocalMusic = restored;
                    hasEverLoadedLocalMusic = true; // 标记已加载过本地列表
                    applyLocalMusicList(restored);
                    return;
                }
                // 无可恢复数据：显示空态并引导用户点击选择
                showEmptyLocalState(cs("本地音乐列表为空，请添加一首吧"));
                return;
            }
            // 若已经有缓存，直接使用
            if (cachedLocalMusic != null) {
                applyLocalMusicList(cachedLocalMusic);
                return;
            }
            // 加载中保护，避免重复扫描
            if (isLoadingLocalMusic) return;
            // Set before queuing so a second call while the scan runs returns at the check above.
            isLoadingLocalMusic = true;
            backgroundExecutor.execute(() -> {
                List<LocalMusicItem> items = queryLocalAudio();
                // 扫描结果为空也应缓存，避免每次都全量重扫
                cachedLocalMusic = items;
                lastLocalMusicLoadMs = System.currentTimeMillis();
                hasEverLoadedLocalMusic = true; // 标记已完成加载
                // Posted back to the UI thread because applyLocalMusicList touches views and
                // adapters; the loading flag is cleared there, right before the list is applied.
                post(() -> {
                    isLoadingLocalMusic = false;
                    applyLocalMusicList(items);
                });
            });
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "加载本地铃声失败", e);
            Toast.makeText(getContext(), cs("加载本地铃声失败"), Toast.LENGTH_SHORT).show();
            if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
            saveRingtoneSource(getContext(), SOURCE_SYSTEM);
        }
    }

    // 强制刷新：重新扫描系统音频文件
    private void forceRefreshLocalMusic() {
        // 刷新前先判断权限是否真的可用
        if (!canScanLocalAudio(getContext())) {
            // 无权限：打开系统文件选择器
            if (pickAudioHandler != null) pickAudioHandler.pickAudioFile();
            else Toast.makeText(getContext(), cs("请选择设备中的音频文件"), Toast.LENGTH_SHORT).show();
            // Without scan permission no scan happens: the host's picker opens, or a hint toast
            // shows when no picker handler was set.
            return;
        }
        // Unlike loadAndSwitchToLocalAdapter this ignores any cache and always rescans, replacing
        // cachedLocalMusic with the fresh result; a scan already in flight makes this call do
        // nothing.
        if (isLoadingLocalMusic) return;
        isLoadingLocalMusic = true;
        backgroundExecutor.execute(() -> {
            List<LocalMusicItem> items = queryLocalAudio();
            cachedLocalMusic = items;
            lastLocalMusicLoadMs = System.currentTimeMillis();
            hasEverLoadedLocalMusic = true; // 标记已加载过本地列表
            post(() -> {
                isLoadingLocalMusic = false;
                applyLocalMusicList(items);
            });
        });
    }

    // 选择本地音频后回调（持久化读取权限）
    public void onAudioFilePicked(Uri uri) {
        // A null Uri means nothing was picked. The view falls back to the system list only when
        // there is no local list to show; otherwise the current local list stays.
        if (uri == null) {
            // 用户取消：无本地缓存时兜底选中系统
            if (cachedLocalMusic == null || cachedLocalMusic.isEmpty()) {
                if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
                saveRingtoneSource(getContext(), SOURCE_SYSTEM);
            }
            return;
        }
        try {
            // Takes a persistable read grant so the URI can still be opened after the app
            // restarts; an exception, such as from a provider that offers no persistable grant, is
            // ignored and the item is added anyway.
            getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignore) {}
        // 如果之前因删除被屏蔽过，重新允许显示
        if (deletedLocalUris.remove(uri.toString())) saveDeletedLocalUris(getContext());

        // 解析显示名
        String name = "本地音频";
        // The display name comes from OpenableColumns; when the provider returns none, the
        // placeholder name stays.
        try {
            Cursor c = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) { try { if (c.moveToFirst()) { int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (idx>=0) name = c.getString(idx); } } finally { c.close(); } }
        } catch (Exception ignore) {}

        // Picked items carry empty duration and size text, so their rows show no time until they
        // play; the favourite flag comes from the saved local favourites.
        LocalMusicItem item = new LocalMusicItem(uri, name, "", "", "audio/*", getFirstLetterForSort(name), localFavoriteUris.contains(uri.toString()));

        // 用选择结果直接构造并持久化URI，避免再次全量扫描
        List<LocalMusicItem> merged;
        // Merging keeps earlier items: a URI already in the list is replaced in place, otherwise
        // the item is appended, so picking the same file twice gives one row.
        if (cachedLocalMusic != null && !cachedLocalMusic.isEmpty()) {
            merged = new ArrayList<>(cachedLocalMusic);
            // 去重，若已存在则替换
            boolean replaced = false;
            for (int i=0;i<merged.size();i++) {
                LocalMusicItem m = merged.get(i);
                if (m.uri.toString().equals(uri.toString())) { merged.set(i,item); replaced = true; break; }
            }
            if (!replaced) merged.add(item);
        } else {
            merged = new ArrayList<>(); merged.add(item);
        }
        // The merged list becomes the cache before sorting, and since both are the same list
        // object the sort below reorders the cache too.
        cachedLocalMusic = merged;
        hasEverLoadedLocalMusic = true; // 标记已有数据源
        // 轻量排序（按首字母与名称）
        sortLocalMusicList(merged);
        // 持久化URI列表
        saveLocalUris(getContext(), merged);
        // saveLocalUris above wrote every URI in the merged list, including items that came from
        // an earlier MediaStore scan.
        applyLocalMusicList(merged);
    }

    // 持久化：本地音乐收藏URI集合
    private Set<String> loadLocalFavoriteUris(Context ctx) {
        // A copy is returned because the set from getStringSet must not be modified, and this set
        // is changed later by toggleFavorite and deleteItem.
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> set = prefs.getStringSet(KEY_LOCAL_FAVORITES_SET, null);
            if (set == null) return new HashSet<>();
            return new HashSet<>(set);
        } catch (Exception e) {
            return new HashSet<>();
        }
    }
    private void saveLocalFavoriteUris(Context ctx, Set<String> set) {
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A fresh copy of the whole set is stored on each save.
            prefs.edit().putStringSet(KEY_LOCAL_FAVORITES_SET, new HashSet<>(set)).apply();
        } catch (Exception ignore) {}
    }

    // 持久化：被屏蔽的本地音频URI
    private Set<String> loadDeletedLocalUris(Context ctx) {
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> set = prefs.getStringSet(KEY_DELETED_LOCAL_URIS, null);
            if (set == null) return new HashSet<>();
            return new HashSet<>(set);
        } catch (Exception e) {
            return new HashSet<>();
        }
    }
    private void saveDeletedLocalUris(Context ctx) {
        // Writes the whole current deletedLocalUris set each time.
        if (ctx == null) return;
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putStringSet(KEY_DELETED_LOCAL_URIS, new HashSet<>(deletedLocalUris)).apply();
        } catch (Exception ignore) {}
    }
    private boolean isLocalUriDeleted(String uriStr) {
        return uriStr != null && deletedLocalUris.contains(uriStr);
    }

    // 持久化：本地URI列表
    private void saveLocalUris(Context ctx, List<LocalMusicItem> items) {
        // Overwrites KEY_LOCAL_URIS with exactly the URIs in items; null items and items without a
        // URI are skipped, and duplicates collapse in the set.
        if (ctx == null || items == null) return;
        try {
            Set<String> set = new HashSet<>(items.size());
            for (LocalMusicItem it : items) if (it != null && it.uri != null) set.add(it.uri.toString());
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putStringSet(KEY_LOCAL_URIS, set).apply();
        } catch (Exception ignore) {}
    }

    // 在无法扫描时尝试恢复已记录的本地URI列表，并验证可用性（快速、仅读取元数据）
    private List<LocalMusicItem> restoreLocalMusicFromUris(Context ctx) {
        // Rebuilds items from saved URIs with only a DISPLAY_NAME query per URI. Deleted URIs and
        // URIs whose query throws are dropped, and when anything was dropped the saved set is
        // rewritten to the survivors. Example: five saved, one deleted and one unreadable gives
        // three items and a three-entry set. Returns null when nothing is saved or on failure;
        // callers treat null and empty alike.
        try {
            if (ctx == null) return null;
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> uris = prefs.getStringSet(KEY_LOCAL_URIS, null);
            if (uris == null || uris.isEmpty()) return null;
            List<LocalMusicItem> list = new ArrayList<>();
            Set<String> valid = new HashSet<>();
            android.content.ContentResolver cr = ctx.getContentResolver();
            for (String s : uris) {
                // 跳过被屏蔽的URI，避免重新出现
                if (isLocalUriDeleted(s)) continue;
                Uri u = Uri.parse(s);
                // 尝试读取显示名确认可用性
                String name = null;
                try {
                    Cursor c = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (c != null) {
                        try { if (c.moveToFirst()) { int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (idx >=0) name = c.getString(idx);} } finally { c.close(); }
                    }
                } catch (Exception inner) {
                    // 不可用则跳过（可能权限撤销或文件被删除）
                    continue;
                }
                // A query that returns no row or no name column does not drop the URI; it only
                // gets the placeholder name.
                if (name == null) name = "本地音频";
                LocalMusicItem it = new LocalMusicItem(u, name, "", "", "audio/*", getFirstLetterForSort(name), localFavoriteUris.contains(u.toString()));
                list.add(it);
                valid.add(s);
            }
            // 排序
            sortLocalMusicList(list);
            // 清理无用URI（覆盖写回）
            if (valid.size() != uris.size()) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putStringSet(KEY_LOCAL_URIS, valid).apply();
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    // 重新应用显示文案与字体样式
    public void applyDisplaySettings() {
        // Rewrites the empty-state hint for whichever adapter is attached, rebinds both lists so
        // cs runs again on every shown name, then lets ChineseScriptUtil restyle the visible text.
        try {
            // 空态文案适配模式
            if (noMusicContainer != null && noMusicContainer.getVisibility() == VISIBLE) {
                if (musicList.getAdapter() == localAdapter) {
                    noMusicText.setText(cs("本地音乐列表为空，请添加一首吧"));
                } else {
                    noMusicText.setText(cs("暂无可用音乐"));
                }
            }
            // 列表文字样式/语言切换
            if (adapter != null) adapter.notifyDataSetChanged();
            if (localAdapter != null) localAdapter.notifyDataSetChanged();
            // 保底对可见控件应用一次（适用于刚切换到简体时覆盖残余繁体）
            com.renvoro.timer.util.ChineseScriptUtil.INSTANCE.applySavedStyleToVisibleText(this, getContext());
        } catch (Exception ignore) {}
    }

    // 获取或计算音乐列表最大高度（最多显示五条）
    private int getMusicListMaxHeight() {
        // Prefers the value cached by init's post; before that it computes five item heights, and
        // returns 0 when the dimension lookup fails, which callers treat as wrap-content.
        if (maxMusicListHeight > 0) return maxMusicListHeight;
        try {
            int itemHeight = getResources().getDimensionPixelSize(R.dimen.recording_item_height);
            return itemHeight * 5;
        } catch (Exception e) {
            return 0;
        }
    }

    // 本地音乐列表为空时：显示空态并清空列表，空态容器高度为列表最大高度
    private void showEmptyLocalState(String hintText) {
        // The empty container takes the list's five-row height while the list collapses to 0, so
        // the card keeps its size. The local adapter is still attached with no rows, so the radio
        // choice and the attached adapter agree; edit mode is switched off and its tint cleared.
        int maxH = getMusicListMaxHeight();
        showingEmptyLocalState = true;
        // 进入空态时，重置编辑模式交互视觉
        isLocalEditMode = false;
        try { if (editButton != null) editButton.clearColorFilter(); } catch (Exception ignore) {}

        if (noMusicText != null && hintText != null) {
            noMusicText.setText(hintText);
        }
        if (noMusicContainer != null) {
            noMusicContainer.setVisibility(VISIBLE);
            try {
                ViewGroup.LayoutParams cp = noMusicContainer.getLayoutParams();
                cp.height = maxH > 0 ? maxH : ViewGroup.LayoutParams.WRAP_CONTENT;
                noMusicContainer.setLayoutParams(cp);
            } catch (Exception ignore) {}
        }

        if (localAdapter == null) {
            localAdapter = new LocalMusicAdapter(new ArrayList<>());
        } else {
            localAdapter.setData(new ArrayList<>());
        }
        musicList.setAdapter(localAdapter);
        try {
            ViewGroup.LayoutParams lp = musicList.getLayoutParams();
            lp.height = 0;
            musicList.setLayoutParams(lp);
        } catch (Exception ignore) {}
    }

    private void hideEmptyLocalState() {
        // Reverses showEmptyLocalState: the container is hidden and back to wrap-content, and the
        // list returns to the five-row height, or wrap-content when that height is unknown.
        int maxH = getMusicListMaxHeight();
        showingEmptyLocalState = false;
        if (noMusicContainer != null) {
            noMusicContainer.setVisibility(GONE);
            try {
                ViewGroup.LayoutParams cp = noMusicContainer.getLayoutParams();
                cp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                noMusicContainer.setLayoutParams(cp);
            } catch (Exception ignore) {}
        }
        try {
            ViewGroup.LayoutParams lp = musicList.getLayoutParams();
            lp.height = maxH > 0 ? maxH : ViewGroup.LayoutParams.WRAP_CONTENT;
            musicList.setLayoutParams(lp);
        } catch (Exception ignore) {}
    }

    private void applyLocalMusicList(List<LocalMusicItem> items) {
        // Null and empty lists both show the empty state with a toast and stop here.
        if (items == null || items.isEmpty()) {
            showEmptyLocalState(cs("本地音乐列表为空，请添加一首吧"));
            Toast.makeText(getContext(), cs("本地音乐列表为空，请添加一首吧"), Toast.LENGTH_SHORT).show();
            return;
        }
        hideEmptyLocalState();
        // The adapter is created once and then reused with new data; it is reattached only when
        // the list currently shows the other adapter.
        if (localAdapter == null) {
            localAdapter = new LocalMusicAdapter(items);
            musicList.setAdapter(localAdapter);
        } else {
            localAdapter.setData(items);
            // 确保视图确实是本地适配器
            if (musicList.getAdapter() != localAdapter) {
                musicList.setAdapter(localAdapter);
            }
        }
        // 优先：若正在播放本地音乐，尝试定位到正在播放项；其次按收藏置顶
        try {
            String lastUri = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_LOCAL_LAST_URI, null);
            int targetPos = -1;
            // While a local track plays, the row whose URI equals KEY_LOCAL_LAST_URI is scrolled
            // to the top and marked playing. Otherwise, if nothing plays or the bundled list is
            // the source, the first favourite is scrolled to the top and the playing marker
            // cleared; a local track that plays but is not found leaves the position unchanged.
            if (isLocalPlaybackActive && isPlaying && lastUri != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (lastUri.equals(items.get(i).uri.toString())) { targetPos = i; break; }
                }
            }
            if (targetPos >= 0) {
                final int pos = targetPos;
                post(() -> {
                    try {
                        RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                        if (lm instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                        } else {
                            musicList.scrollToPosition(pos);
                        }
                        localAdapter.setCurrentPlayingPosition(pos);
                    } catch (Exception ignore) {}
                });
            } else if (!isPlaying || isSystemPlaybackActive) {
                // 非播放或已切换至系统播放时，按收藏置顶
                int favPos = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) != null && items.get(i).isFavorite) { favPos = i; break; }
                }
                if (favPos >= 0) {
                    final int pos = favPos;
                    post(() -> {
                        try {
                            RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                            } else {
                                musicList.scrollToPosition(pos);
                            }
                            localAdapter.setCurrentPlayingPosition(-1);
                        } catch (Exception ignore) {}
                    });
                }
            }
        } catch (Exception ignore) {}
        // 重新绑定本地播放完成监听，确保顺序播放不中断
        rebindLocalCompletionListenerIfNeeded();
    }

    // 如果处于本地播放，确保播放完成监听绑定到当前适配器
    private void rebindLocalCompletionListenerIfNeeded() {
        // The listener posts to the main looper before advancing, so the next local track starts
        // outside the completion callback.
        try {
            if (isLocalPlaybackActive && mediaPlayer != null && localAdapter != null) {
                mediaPlayer.setOnCompletionListener(mp -> new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(() -> {
                            try { if (localAdapter != null) localAdapter.playNextFromCurrent(); } catch (Exception ignore) {}
                        }));
            }
        } catch (Exception ignore) {}
    }

    // 如果处于系统播放，重新绑定播放完成监听以自动切换下一首
    private void rebindSystemCompletionListenerIfNeeded() {
        // Same advance rule as the listener in setupMediaPlayerListeners, except this one always
        // releases and rebuilds, even when the next index equals the current one.
        try {
            if (isSystemPlaybackActive && mediaPlayer != null && adapter != null) {
                mediaPlayer.setOnCompletionListener(mp -> {
                    LogUtils.INSTANCE.d(TAG, "onCompletion(rebind): 系统音乐播放完成");
                    if (mp == null || !mp.equals(mediaPlayer)) return;
                    try {
                        int nextIndex = getNextMusicIndex();
                        final int oldIndex = currentMusicIndex;
                        handler.removeCallbacks(updateTimeRunnable);
                        isPlaying = false;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            try { adapter.notifyItemChanged(oldIndex); } catch (Exception ignore) {}
                            releaseMediaPlayer();
                            currentMusicIndex = nextIndex;
                            savePlaybackState(getContext());
                            playCurrentMusic();
                            try { adapter.notifyItemChanged(currentMusicIndex); } catch (Exception ignore) {}
                        });
                    } catch (Exception e) {
                        LogUtils.INSTANCE.e(TAG, "系统音乐完成回调处理失败", e);
                    }
                });
            }
        } catch (Exception ignore) {}
    }

    // 页面恢复时，确保系统播放状态与UI同步，并按需补偿下一首
    private void ensureSystemPlaybackStateAfterResume() {
        // Handles a bundled track that ended while no listener of this view could react. If the
        // player stands stopped within 400 ms of its end, the next track starts; otherwise the
        // list is refreshed and the ticker restarted when playing. Example: duration 180,000 ms
        // and position 179,700 ms gives 179,700 ≥ 179,600, so it advances.
        try {
            if (!isSystemPlaybackActive) return;
            if (staticMediaPlayer == null && mediaPlayer == null) return;
            // 引用同一播放器
            if (mediaPlayer == null) mediaPlayer = staticMediaPlayer;
            boolean mpPlaying = isMediaPlayerPlayingSafe();
            int pos = 0, dur = 0;
            try { pos = mediaPlayer.getCurrentPosition(); dur = mediaPlayer.getDuration(); } catch (Exception ignore) {}
            // 若非播放且已接近末尾，补偿切到下一首并播放
            if (!mpPlaying && dur > 0 && pos >= Math.max(0, dur - 400)) {
                int nextIndex = getNextMusicIndex();
                final int oldIndex = currentMusicIndex;
                isPlaying = false;
                handler.removeCallbacks(updateTimeRunnable);
                post(() -> {
                    try { if (adapter != null) adapter.notifyItemChanged(oldIndex); } catch (Exception ignore) {}
                    releaseMediaPlayer();
                    currentMusicIndex = nextIndex;
                    savePlaybackState(getContext());
                    playCurrentMusic();
                    try { if (adapter != null) adapter.notifyItemChanged(currentMusicIndex); } catch (Exception ignore) {}
                });
                return;
            }
            // 否则，尝试刷新适配器以显示正确状态
            try { if (adapter != null) adapter.notifyDataSetChanged(); } catch (Exception ignore) {}
            if (mpPlaying && !isScrolling) {
                handler.removeCallbacks(updateTimeRunnable);
                handler.post(updateTimeRunnable);
            }
        } catch (Exception ignore) {}
    }

    private java.util.List<LocalMusicItem> queryLocalAudio() {
        // Queries MediaStore external audio of 5 s to 10 min with the three allowed MIME patterns,
        // skips deleted URIs, formats duration and size for display and computes each sort key.
        // Any exception is logged and the items gathered so far are returned, so the result is
        // never null.
        java.util.List<LocalMusicItem> out = new java.util.ArrayList<>();
        try {
            // 支持的音频格式：MP3, WAV, MIDI
            String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE
            };
            // The MP3 and MIDI patterns contain no %, so each acts as an exact match (case-insensitive
            // for ASCII in SQLite); the WAV pattern also covers audio/x-wav. Only these three types
            // between 5 s and 10 min are listed.
            String selection = MediaStore.Audio.Media.DURATION + ">=?" +
                    " AND " + MediaStore.Audio.Media.DURATION + "<=?" +
                    " AND (" + MediaStore.Audio.Media.MIME_TYPE + " LIKE ? OR " +
                    MediaStore.Audio.Media.MIME_TYPE + " LIKE ? OR " +
                    MediaStore.Audio.Media.MIME_TYPE + " LIKE ?)";
            String[] selectionArgs = {
                "5000", // 5秒
                "600000", // 10分钟
                "audio/mpeg", // MP3
                "audio/%wav", // WAV
                "audio/midi" // MIDI
            };
            // The SQL order is replaced by the in-memory sorts below.
            String sortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
            Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idCol);
                    String name = cursor.getString(nameCol);
                    int dur = cursor.getInt(durCol);
                    int size = cursor.getInt(sizeCol);
                    String mime = cursor.getString(mimeCol);
                    // Item URIs are built from the row id, and the same string form is what the
                    // deleted and favourite sets are checked against.
                    Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    // 过滤已屏蔽的本地音频
                    if (isLocalUriDeleted(uri.toString())) continue;
                    
                    // Integer minutes and remaining seconds, e.g. 125,000 ms gives 02:05; the
                    // query caps durations at 10 minutes, so minutes fit two digits.
                    String formattedDuration = String.format(java.util.Locale.getDefault(), "%02d:%02d", dur / 60000, (dur % 60000) / 1000);
                    String formattedSize;
                    // Integer division rounds down: 1,536 bytes shows as 1 KB and 5,500,000 bytes
                    // as 5 MB.
                    if (size < 1024) {
                        formattedSize = size + " B";
                    } else if (size < 1024 * 1024) {
                        formattedSize = (size / 1024) + " KB";
                    } else {
                        formattedSize = (size / (1024 * 1024)) + " MB";
                    }
                    String firstLetter = getFirstLetterForSort(name);
                    boolean isFav = localFavoriteUris.contains(uri.toString());
                    out.add(new LocalMusicItem(uri, name, formattedDuration, formattedSize, mime, firstLetter, isFav));
                }
                cursor.close();
            }
            
            // 先按名称排序，再按首字母排序
            java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.CHINA);
            out.sort((a, b) -> collator.compare(a.name, b.name));
            // This sort orders by first-letter key and breaks ties by name with the same collator,
            // so its order is the final one. Here '#' takes part in the comparison and sorts
            // before 'A', since '#' precedes every uppercase Latin letter in UTF-16 order.
            out.sort((a, b) -> {
                int c = a.firstLetter.compareTo(b.firstLetter);
                return c != 0 ? c : collator.compare(a.name, b.name);
            });
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "查询本地音频失败", e);
        }
        return out;
    }

    private void sortLocalMusicList(java.util.List<LocalMusicItem> list) {
        // Lists of zero or one item are returned untouched.
        if (list == null || list.size() <= 1) return;
        // Primary strength compares base letters only, so case and accents do not change the
        // order.
        java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.CHINA);
        collator.setStrength(java.text.Collator.PRIMARY); // 忽略大小写与变音
        
        list.sort((item1, item2) -> {
            String firstLetter1 = item1.firstLetter;
            String firstLetter2 = item2.firstLetter;
            // Unlike the sort in queryLocalAudio, the letter keys decide only when both are real
            // keys; a '#' or null key on either side falls through to name collation. Example:
            // keys B and A put the A item first, while '#' against B is decided by the collator on
            // the names alone.
            boolean valid1 = firstLetter1 != null && !"#".equals(firstLetter1);
            boolean valid2 = firstLetter2 != null && !"#".equals(firstLetter2);
            if (valid1 && valid2) {
                int c = firstLetter1.compareTo(firstLetter2);
                if (c != 0) return c;
            }
            return collator.compare(item1.name, item2.name);
        });
    }

    private String getFirstLetterForSort(String filename) {
        // Returns the uppercased first letter of the name without its extension, or '#' when there
        // is none. Examples: song.mp3 gives S, 123.wav gives #, and .mp3 keeps its leading dot
        // because a dot at index 0 is not stripped, so it gives #.
        if (filename == null || filename.isEmpty()) return "#";

        // 去除扩展
        String name = filename;
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        if (name.isEmpty()) return "#";
        char first = name.charAt(0);

        // Characters from U+4E00 to U+9FA5 go through the transliterator; if it is not ready,
        // throws, or yields no leading letter, the key is '#'.
        if (first >= 0x4E00 && first <= 0x9FA5) {
            try {
                Transliterator t = getHanToLatin();
                if (t != null) {
                    String latin = t.transliterate(String.valueOf(first));
                    if (latin != null && !latin.isEmpty()) {
                        char c0 = latin.charAt(0);
                        if (Character.isLetter(c0)) return String.valueOf(Character.toUpperCase(c0));
                    }
                }
            } catch (Throwable ignore) {}
            return "#";
        }

        // Non-Han letters, including other scripts, are uppercased directly.
        if (Character.isLetter(first)) {
            return String.valueOf(Character.toUpperCase(first));
        }
        return "#";
    }

    // 系统音乐时长懒加载缓存
    private static volatile boolean systemDurationsLoading = false;
    /**
     * Static, so durations measured by one MusicView are reused by later ones; the loading flag
     * keeps a second measurement from being queued while one runs.
     */
    private static volatile boolean systemDurationsLoaded = false;
    /**
     * Fixed at twelve slots to match the bundled list; index i holds track i's duration in ms, and
     * the text array its mm:ss form.
     */
    private static int[] systemDurationsMs = new int[12];
    private static String[] systemDurationTexts = new String[12];
    private static final String PREFS_NAME_DUR = "MusicViewSystemDurations"; // 系统音乐时长持久化
    /**
     * Compared in init along with the stored track count; a mismatch clears the cached durations
     * file.
     */
    private static final int MUSIC_DURATION_CACHE_VERSION = 2; // 修改音乐列表或结构时递增

    private void clearLocalPlayingUI() {
        // Drops the local playing marker; setCurrentPlayingPosition repaints the old row.
        try {
            if (localAdapter != null) {
                int old = localAdapter.getCurrentPlayingPosition();
                if (old >= 0) {
                    localAdapter.setCurrentPlayingPosition(-1);
                }
            }
        } catch (Exception ignore) {}
    }

    private void loadSystemDurationsAsync() {
        // Measures each bundled asset with a throwaway MediaPlayer on the background executor; a
        // track that fails to open or prepare records 0 ms and shows 00:00. Example: 95,000 ms
        // gives 01:35. Results go to the durations file with loaded, version and count keys, then
        // the bundled list is rebound; the finally clears the loading flag even if the loop
        // throws.
        if (systemDurationsLoading || systemDurationsLoaded) return;
        systemDurationsLoading = true;
        backgroundExecutor.execute(() -> {
            try {
                for (int i = 0; i < musicAssetPaths.size(); i++) {
                    String path = musicAssetPaths.get(i);
                    MediaPlayer tmp = null;
                    int durMs = 0;
                    try {
                        File musicFile = AssetDecryptor.INSTANCE.openFile(getContext(), path);
                        tmp = new MediaPlayer();
                        tmp.setDataSource(musicFile.getAbsolutePath());
                        tmp.prepare();
                        durMs = tmp.getDuration();
                    } catch (Exception ignore) {
                    } finally {
                        if (tmp != null) {
                            try { tmp.release(); } catch (Exception ignore) {}
                        }
                    }
                    systemDurationsMs[i] = durMs;
                    int min = durMs / 60000;
                    int sec = (durMs % 60000) / 1000;
                    systemDurationTexts[i] = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
                }
                // Set before saving, so a failure writing preferences still leaves this process
                // with the measured values.
                systemDurationsLoaded = true;
                // 异步完成后写入持久化（保证下次进入立即显示）
                try {
                    android.content.SharedPreferences durPrefs = getContext().getSharedPreferences(PREFS_NAME_DUR, Context.MODE_PRIVATE);
                    android.content.SharedPreferences.Editor ed = durPrefs.edit();
                    ed.putBoolean("loaded", true);
                    ed.putInt("cache_version", MUSIC_DURATION_CACHE_VERSION);
                    ed.putInt("music_count", musicAssetPaths.size());
                    for (int i = 0; i < systemDurationTexts.length; i++) {
                        ed.putString("text_" + i, systemDurationTexts[i] != null ? systemDurationTexts[i] : "00:00");
                        ed.putInt("ms_" + i, systemDurationsMs[i]);
                    }
                    ed.apply();
                } catch (Exception ignore) {}
                post(() -> {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                });
            } finally {
                systemDurationsLoading = false;
            }
        });
    }

    // 播放来源持久化
    private static final String SOURCE_SYSTEM = "system";
    /**
     * The same strings the radio listener saves, so ringtone and playback source values compare
     * equal.
     */
    private static final String SOURCE_LOCAL = "local";
    private void savePlaybackSource(Context ctx, String source) {
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_PLAYBACK_SOURCE, source).apply();
        } catch (Exception ignore) {}
    }

    // 重回页面或刷新后，确保本地播放的位置标记和定位正确（按上次保存的URI）
    private void ensureLocalPlayingPositionFromPrefs() {
        // Marks and scrolls to the local row whose URI matches KEY_LOCAL_LAST_URI. It searches
        // cachedLocalMusic, bounded by both the adapter's count and the cache size, and does
        // nothing when no URI was saved or no row matches.
        try {
            if (localAdapter == null || localAdapter.musicList == null) return;
        } catch (Exception ignore) { return; }
        try {
            if (localAdapter == null) return;
            int count = localAdapter.getItemCount();
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lastUri = prefs.getString(KEY_LOCAL_LAST_URI, null);
            if (lastUri == null) return;
            int found = -1;
            for (int i = 0; i < count; i++) {
                if (cachedLocalMusic != null && i < cachedLocalMusic.size()) {
                    LocalMusicItem it = cachedLocalMusic.get(i);
                    if (lastUri.equals(it.uri.toString())) { found = i; break; }
                }
            }
            if (found >= 0) {
                localAdapter.setCurrentPlayingPosition(found);
                RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(found, 0);
                } else {
                    musicList.scrollToPosition(found);
                }
            }
        } catch (Exception ignore) {}
    }

    // ========== 本地音乐数据结构 ==========
    private static class LocalMusicItem {
        /**
         * Duration and size are display text, empty for picked files, and firstLetter is the sort
         * key; only isFavorite changes after construction.
         */
        final Uri uri;
        final String name;
        final String duration;
        final String size;
        final String mimeType;
        final String firstLetter; // 用于字母排序
        boolean isFavorite;
        LocalMusicItem(Uri uri, String name, String duration, String size, String mime, String firstLetter, boolean fav) {
            this.uri = uri; this.name = name; this.duration = duration; this.size = size; this.mimeType = mime; this.firstLetter = firstLetter; this.isFavorite = fav;
        }
    }

    // 本地音乐适配器
    private class LocalMusicAdapter extends RecyclerView.Adapter<LocalMusicAdapter.ViewHolder> {
        /**
         * Keeps the list it is given, not a copy, so deleting a row here also removes it from
         * cachedLocalMusic whenever that list was passed in, as applyLocalMusicList does with the
         * cache.
         */
        private List<LocalMusicItem> musicList; // 本地音乐列表
        /**
         * deleteItem moves this marker down by one when an earlier row is removed.
         */
        private int currentPlayingPosition = -1; // 当前正在播放的位置，-1表示没有播放
        /**
         * In edit mode each row's heart button deletes the row instead of toggling the favourite.
         */
        private boolean isEditMode = false; // 编辑模式：点击收藏按钮执行删除

        LocalMusicAdapter(List<LocalMusicItem> list) { musicList = list; }

        /**
         * A null list becomes an empty one, so getItemCount never meets null after setData.
         */
        void setData(List<LocalMusicItem> list) { musicList = list != null ? list : new ArrayList<>(); notifyDataSetChanged(); }
        void setEditMode(boolean enabled) { isEditMode = enabled; notifyDataSetChanged(); }

        // 设置当前播放位置
        void setCurrentPlayingPosition(int position) {
            // Repaints only the old and new rows that lie inside the current list; -1 on either
            // side skips that repaint.
            int oldPosition = currentPlayingPosition;
            currentPlayingPosition = position;
            final int listSize = (musicList != null ? musicList.size() : 0);
            if (oldPosition != -1 && oldPosition < listSize) {
                notifyItemChanged(oldPosition);
            }
            if (position != -1 && position < listSize) {
                notifyItemChanged(position);
            }
        }

        int getCurrentPlayingPosition() { return currentPlayingPosition; }

        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
            return new ViewHolder(v);
        }
        /**
         * A time-only payload for the playing local row rewrites just the elapsed and total text
         * and returns; any other payload or row falls through to a full bind.
         */
        @Override public void onBindViewHolder(@NonNull ViewHolder h, int position, List<Object> payloads) {
            LocalMusicItem item = musicList.get(position);
            // 开启跑马灯
            try { h.nameTextView.setSelected(true); } catch (Exception ignore) {}

            // 时间局部刷新
            if (!payloads.isEmpty()) {
                for (Object p : payloads) {
                    if ("UPDATE_PLAYING_TIME".equals(p) && isLocalPlaybackActive && position == currentPlayingPosition && isMediaPlayerPlayingSafe()) {
                        int cur = 0, total = 0;
                        try {
                            cur = mediaPlayer.getCurrentPosition();
                            total = mediaPlayer.getDuration();
                        } catch (Exception ignore) {}
                        // Elapsed and total as mm:ss, e.g. 65,000 ms of 200,000 ms shows
                        // 01:05/03:20.
                        h.durationTextView.setText(String.format(java.util.Locale.getDefault(),
                                "%02d:%02d/%02d:%02d",
                                cur/60000, (cur%60000)/1000, total/60000, (total%60000)/1000));
                        return;
                    }
                }
            }
            
            h.nameTextView.setText(cs(item.name));
            h.durationTextView.setVisibility(VISIBLE);

            // 时间显示逻辑同系统
            boolean isCurrent = isLocalPlaybackActive && position == currentPlayingPosition && mediaPlayer != null;
            // A row counts as playing only when the local source is active, it is the marked row
            // and the player reports playing; a paused current row shows its stored duration and a
            // play icon.
            boolean isThisPlaying = isCurrent && isMediaPlayerPlayingSafe();
            if (isThisPlaying) {
                int cur = 0, total = 0;
                try {
                    cur = mediaPlayer.getCurrentPosition();
                    total = mediaPlayer.getDuration();
                } catch (Exception ignore) {}
                h.durationTextView.setText(String.format(java.util.Locale.getDefault(),
                        "%02d:%02d/%02d:%02d",
                        cur/60000, (cur%60000)/1000, total/60000, (total%60000)/1000));
                h.playButton.setImageResource(R.drawable.ic_pause);
                h.itemView.setBackgroundResource(R.drawable.playing_music_background);
            } else {
                h.durationTextView.setText(item.duration);
                h.playButton.setImageResource(R.drawable.ic_play);
                if (item.isFavorite) h.itemView.setBackgroundResource(R.drawable.favorite_music_background); else h.itemView.setBackgroundResource(R.drawable.list_item_background);
            }

            // 右侧按钮：编辑模式显示删除图标，否则显示收藏状态
            if (isEditMode) {
                // Edit mode puts a delete icon on every row, whatever its favourite state.
                h.favoriteButton.setImageResource(R.drawable.ic_delete);
                h.favoriteButton.setColorFilter(0xFFFF4D4D);
            } else {
                if (item.isFavorite) { h.favoriteButton.setImageResource(R.drawable.ic_heart_filled); h.favoriteButton.setColorFilter(0xFFFF4D4D);}
                else { h.favoriteButton.setImageResource(R.drawable.ic_heart_outline); h.favoriteButton.clearColorFilter(); }
            }
        }

        /**
         * Delegates with an empty payload list, so this form always does a full bind.
         */
        @Override public void onBindViewHolder(@NonNull ViewHolder h, int position) {
            onBindViewHolder(h, position, new ArrayList<>());
        }
        @Override public int getItemCount() {
            return musicList.size();
        }
        
        /**
         * Click handlers read getBindingAdapterPosition at click time, so they act on the row's
         * current position after insertions and deletions and ignore rows without a position.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView nameTextView; final TextView durationTextView; final ImageButton playButton; final ImageButton favoriteButton;
            ViewHolder(View itemView) {
                super(itemView);
                nameTextView = itemView.findViewById(R.id.tvMusicName);
                try { nameTextView.setSelected(true); } catch (Exception ignore) {}
                durationTextView = itemView.findViewById(R.id.tvMusicDuration);
                playButton = itemView.findViewById(R.id.ibPlayMusic);
                favoriteButton = itemView.findViewById(R.id.ibLikeMusic);
                // 收藏/删除
                favoriteButton.setOnClickListener(v -> { int pos = getBindingAdapterPosition(); if (pos != RecyclerView.NO_POSITION) { if (isEditMode) deleteItem(pos); else toggleFavorite(pos);} });
                // 播放/暂停
                playButton.setOnClickListener(v -> { int pos = getBindingAdapterPosition(); if (pos != RecyclerView.NO_POSITION) toggle(pos); });
            }
        }

        private void select(int pos) {
            if (pos == RecyclerView.NO_POSITION) return;
            int old = currentPlayingPosition; currentPlayingPosition = pos;
            if (old != -1) notifyItemChanged(old);
            notifyItemChanged(pos);
        }

        /**
         * Flips the item's favourite flag, updates and persists localFavoriteUris, and copies the
         * flag into the cached item at the same index when its URI matches, for when the adapter
         * and the cache hold different item objects.
         */
        private void toggleFavorite(int pos) {
            if (pos == RecyclerView.NO_POSITION) return;
            LocalMusicItem item = musicList.get(pos);
            item.isFavorite = !item.isFavorite;
            String key = item.uri.toString();
            if (item.isFavorite) localFavoriteUris.add(key); else localFavoriteUris.remove(key);
            saveLocalFavoriteUris(getContext(), localFavoriteUris);
            // 同步更新缓存中的对应条目，确保跨页面回显时收藏状态正确
            try {
                java.util.List<LocalMusicItem> src = cachedLocalMusic;
                if (src != null) {
                    if (pos >= 0 && pos < src.size()) {
                        LocalMusicItem cached = src.get(pos);
                        if (cached != null && key.equals(cached.uri.toString())) {
                            cached.isFavorite = item.isFavorite;
                        }
                    }
                }
            } catch (Exception ignore) {}
            notifyItemChanged(pos);
            String msg = item.isFavorite ? (cs("已将《") + item.name + cs("》加入收藏")) : (cs("已将《") + item.name + cs("》移出收藏"));
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        private void deleteItem(int pos) {
            // Out-of-range positions and null items are ignored.
            if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= musicList.size()) return;
            LocalMusicItem item = musicList.get(pos);
            if (item == null) return;
            String key = item.uri != null ? item.uri.toString() : null;
            // 如果删除的是当前播放项，停止播放
            if (pos == currentPlayingPosition) {
                // Deleting the playing row tears down the shared player here and clears both
                // references and the playing flag; the source flags are left unchanged. If an
                // earlier row is removed instead, the marker moves down by one: with row 4
                // playing, deleting row 2 leaves the marker at 3, the same track.
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    } catch (Exception ignore) {}
                    mediaPlayer = null; staticMediaPlayer = null; isPlaying = false;
                }
                currentPlayingPosition = -1;
            } else if (currentPlayingPosition > pos) {
                // 被删除项在当前项之前，索引需前移
                currentPlayingPosition--;
            }
            // 同步收藏集合
            if (key != null) {
                // The URI leaves the favourites, joins the deleted set so scans and URI restores
                // skip it, and is removed from the saved picked-URI set.
                if (item.isFavorite) {
                    localFavoriteUris.remove(key);
                    saveLocalFavoriteUris(getContext(), localFavoriteUris);
                }
                // 记录到屏蔽集合，避免系统扫描重新加入
                if (deletedLocalUris.add(key)) saveDeletedLocalUris(getContext());
                // 同步从持久化的本地URI列表移除，避免“按URI恢复”路径又把它加回来
                try {
                    android.content.SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    java.util.Set<String> persisted = prefs.getStringSet(KEY_LOCAL_URIS, null);
                    if (persisted != null && persisted.contains(key)) {
                        java.util.Set<String> copy = new java.util.HashSet<>(persisted);
                        copy.remove(key);
                        prefs.edit().putStringSet(KEY_LOCAL_URIS, copy).apply();
                    }
                } catch (Exception ignore) {}
            }
            // 执行列表删除与刷新
            if (pos >= 0 && pos < musicList.size()) {
                musicList.remove(pos);
            }
            // A full refresh is used because every row after the removed one shifts position.
            notifyDataSetChanged();
            Toast.makeText(getContext(), cs("已删除《") + item.name + cs("》"), Toast.LENGTH_SHORT).show();
            // 若删除后为空，显示空态
            if (musicList.isEmpty()) showEmptyLocalState(cs("本地音乐列表为空，请添加一首吧"));
        }

        private void toggle(int pos) {
            // Order: the click-limit check may end the call; an active bundled source is stopped
            // and the local marker cleared; then a tap on the marked row with a live local player
            // pauses or resumes it, and any other tap builds a new player for that row's URI and
            // prepares it asynchronously.
            if (pos == RecyclerView.NO_POSITION) return;
            try { 
                // 达到点击次数限制时弹出付费提示并中止播放
                boolean shouldShowPaymentDialog = ButtonClickChecker.checkAndShowPaymentDialog(getContext(), ButtonClickChecker.ButtonType.MUSIC_PLAYER);
                // When the checker shows its dialog, nothing plays and no state changes.
                if (shouldShowPaymentDialog) return;

                // 如果当前是系统来源播放，切换到本地来源并播放所点歌曲
                if (isSystemPlaybackActive) {
                    LogUtils.INSTANCE.d(TAG, "Local toggle: 当前为系统来源，切换到本地来源并播放所点歌曲");
                    // 停止系统并清UI
                    stopAnyPlaybackAndClearUI();
                    // 重置当前本地播放位置，后续 toggle 会创建新的本地播放器
                    int oldIdx = currentPlayingPosition; currentPlayingPosition = -1;
                    if (oldIdx >= 0) { try { notifyItemChanged(oldIdx); } catch (Exception ignore) {} }
                }
                // Pause and resume keep the same player and position; only this row is repainted.
                if (pos == currentPlayingPosition && mediaPlayer != null && isLocalPlaybackActive) {
                    // 切换播放/暂停
                    boolean wasPlaying = isMediaPlayerPlayingSafe();
                    if (wasPlaying) { 
                        mediaPlayer.pause(); 
                        isPlaying = false; 
                    } else { 
                        mediaPlayer.start(); 
                        isPlaying = true; 
                    }
                    notifyItemChanged(pos);
                } else {
                    // 切换为播放新歌
                    stopAnyPlaybackAndClearUI();
                    // stopAnyPlaybackAndClearUI above has released any previous player, so the new
                    // one is the only player referenced by both fields.
                    LocalMusicItem item = musicList.get(pos);
                    mediaPlayer = new MediaPlayer();
                    staticMediaPlayer = mediaPlayer;
                    mediaPlayer.setDataSource(getContext(), item.uri);
                    // State is committed only once preparation finishes: the row marker, playing
                    // flag, source flags, saved playback source and last URI all change here, so a
                    // file that fails to prepare leaves no row marked.
                    mediaPlayer.setOnPreparedListener(mp -> { 
                        mp.start(); 
                        int old = currentPlayingPosition; 
                        setCurrentPlayingPosition(pos);
                        isPlaying = true; 
                        // 标记本地播放中
                        isLocalPlaybackActive = true; 
                        isSystemPlaybackActive = false; 
                        savePlaybackSource(getContext(), SOURCE_LOCAL);
                        if (!isScrolling) handler.post(updateTimeRunnable); 
                        // 记录最后播放 URI
                        try {
                            android.content.SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            prefs.edit().putString(KEY_LOCAL_LAST_URI, item.uri.toString()).apply();
                        } catch (Exception ignore) {}
                        // The bundled list is rebound so a previously playing bundled row drops
                        // its pause icon.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        // 播放开始后立即定位到当前项
                        try {
                            post(() -> {
                                try {
                                    RecyclerView.LayoutManager lm = MusicView.this.musicList.getLayoutManager();
                                    if (lm instanceof LinearLayoutManager) {
                                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                                    } else {
                                        MusicView.this.musicList.scrollToPosition(pos);
                                    }
                                } catch (Exception ignore) {}
                            });
                        } catch (Exception ignore) {}
                    });
                    // 每次播放都重新绑定完成监听器，确保系统切换后仍能自动播放下一首
                    mediaPlayer.setOnCompletionListener(mp -> playNextFromCurrent());
                    // Stops playback only when the failing player is still the current one;
                    // returning true marks the error handled, so completion does not also run for
                    // it.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        Toast.makeText(getContext(), cs("播放失败: ") + what + "," + extra, Toast.LENGTH_SHORT).show();
                        if (mp == mediaPlayer) stopAnyPlaybackAndClearUI();
                        return true;
                    });
                    // prepareAsync returns at once; the prepared listener above starts playback.
                    mediaPlayer.prepareAsync();
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                // An exception without a message shows its simple class name in the toast instead.
                if (msg == null || msg.trim().isEmpty()) msg = e.getClass().getSimpleName();
                Toast.makeText(getContext(), cs("播放失败: ") + msg, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 获取下一首本地音频的索引。
         * 若存在任何收藏项（isFavorite=true），则仅在收藏项之间顺序切换；
         * 若当前不在收藏列表中，则返回第一首收藏项；若无收藏项，则按原顺序切到下一首。
         */
        private int getNextLocalIndex(int current) {
            // Same favourite-first rule as getNextMusicIndex for the bundled list, and the caller
            // must pass a valid row index. Example: favourites at rows {1, 4}: from 4 the next is
            // 1, from non-favourite 2 it is 1; with no favourites in a three-row list, row 2 wraps
            // to 0.
            if (musicList.isEmpty()) return -1;
            // 收集收藏项的索引
            java.util.List<Integer> favIdx = new java.util.ArrayList<>();
            for (int i = 0; i < musicList.size(); i++) if (musicList.get(i).isFavorite) favIdx.add(i);
            if (!favIdx.isEmpty()) {
                int size = favIdx.size();
                if (musicList.get(current).isFavorite) {
                    int posInFav = -1;
                    for (int k = 0; k < size; k++) if (favIdx.get(k) == current) { posInFav = k; break; }
                    if (posInFav == -1) return favIdx.get(0);
                    int nextPos = (posInFav + 1) % size;
                    return favIdx.get(nextPos);
                } else {
                    return favIdx.get(0);
                }
            }
            // 无收藏项，走普通顺序
            return (current + 1) % musicList.size();
        }

        private void stop() {
            if (mediaPlayer != null) { try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); mediaPlayer.reset(); mediaPlayer.release(); } catch (Exception ignore) {} mediaPlayer = null; staticMediaPlayer = null; isPlaying = false; }
            int old = currentPlayingPosition; currentPlayingPosition = -1; if (old != -1) notifyItemChanged(old);
        }

        /**
         * 本地播放完成后自动播放下一首：
         * - 遵循收藏顺播逻辑（有收藏只在收藏间顺序切换；否则普通顺序循环）；
         * - 无可继续项时停止播放并清除UI。
         */
        void playNextFromCurrent() {
            // Starts from row 0 when nothing is marked; -1 comes back only for an empty list, and
            // then playback is stopped on the main thread.
            int pos = currentPlayingPosition;
            int next = getNextLocalIndex(pos >= 0 ? pos : 0);
            if (next == -1) {
                // 无可继续项，统一停止并清除UI
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    try {
                        stopAnyPlaybackAndClearUI();
                    } catch (Exception ignore) {}
                    if (pos >= 0) { try { notifyItemChanged(pos); } catch (Exception ignore) {} }
                });
                return;
            }
            final int oldIdx = currentPlayingPosition;
            final int nextIdx = next;
            isPlaying = false;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (oldIdx >= 0) { try { notifyItemChanged(oldIdx); } catch (Exception ignore) {} }
                // Clearing the marker before toggle makes toggle take its new-player branch even
                // when the next row is the one that just ended, as in a one-row list where (0 + 1)
                // % 1 is 0.
                currentPlayingPosition = -1;
                toggle(nextIdx);
                try {
                    RecyclerView.LayoutManager lm = MusicView.this.musicList.getLayoutManager();
                    if (lm instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(nextIdx, 0);
                    } else {
                        MusicView.this.musicList.scrollToPosition(nextIdx);
                    }
                } catch (Exception ignore) {}
            });
        }
    }

    // 统一的播放状态检测（避免已释放的实例异常）
    private boolean isMediaPlayerPlayingSafe() {
        // Any exception from a released or unprepared player reads as not playing.
        try { return mediaPlayer != null && mediaPlayer.isPlaying(); }
        catch (IllegalStateException e) { return false; }
        catch (Exception e) { return false; }
    }

    // 简单校验 MediaPlayer 状态
    private boolean isMediaPlayerValid() {
        try { return mediaPlayer != null && mediaPlayer.getDuration() >= 0; }
        catch (IllegalStateException e) { return false; }
        catch (Exception e) { return false; }
    }

    // 返回第一首系统收藏的索引，无收藏返回-1
    private int getFirstSystemFavoriteIndex() {
        // Returns the lowest favourite index, or -1 when there is none or the scan throws.
        try {
            for (int i = 0; i < favoriteStatuses.length && i < musicTitles.size(); i++) {
                if (favoriteStatuses[i]) return i;
            }
        } catch (Exception ignore) {}
        return -1;
    }

    // 系统音乐（非本地）适配器
    private class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {
        /**
         * Shows the twelve bundled tracks; ids equal positions, which stay fixed because the list
         * never changes order or length.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        class MusicViewHolder extends RecyclerView.ViewHolder {
            final TextView musicName;
            final TextView newBadge;
            final ImageView musicIcon;
            final ImageButton playButton;
            final ImageButton likeButton;
            final TextView durationText;

            MusicViewHolder(View itemView) {
                super(itemView);
                musicName = itemView.findViewById(R.id.tvMusicName);
                newBadge = itemView.findViewById(R.id.tvNewBadge);
                // 开启跑马灯
                try { musicName.setSelected(true); } catch (Exception ignore) {}
                musicIcon = itemView.findViewById(R.id.ivMusicIcon);
                playButton = itemView.findViewById(R.id.ibPlayMusic);
                likeButton = itemView.findViewById(R.id.ibLikeMusic);
                durationText = itemView.findViewById(R.id.tvMusicDuration); // 总时长显示

                // 设置点击监听器
                playButton.setOnClickListener(v -> {
                    // Taps go to togglePlay, which also takes over from a playing local track.
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        togglePlay(position);
                    }
                });

                likeButton.setOnClickListener(v -> {
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Flipped in the shared array first, so saveFavoriteStatus recomputes
                        // hasFavorites from the new value; then only this row's heart and
                        // background are updated instead of a full rebind.
                        favoriteStatuses[position] = !favoriteStatuses[position];
                        saveFavoriteStatus(getContext(), position, favoriteStatuses[position]);
                        updateLikeButtonState(position);
                        updateItemBackgroundColor(position);

                        // 显示提示信息
                        String message;
                        if (favoriteStatuses[position]) {
                            message = cs("已将《") + musicTitles.get(position) + cs("》加入收藏");
                        } else {
                            message = cs("已将《") + musicTitles.get(position) + cs("》移出收藏");
                        }
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            void updateLikeButtonState(int position) {
                likeButton.setImageResource(favoriteStatuses[position] ?
                        R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
                if (favoriteStatuses[position]) {
                    likeButton.setColorFilter(0xFFFF4D4D);
                } else {
                    likeButton.clearColorFilter();
                }
            }

            void updateItemBackgroundColor(int position) {
                boolean isCurrentPlaying = (position == currentMusicIndex);
                // Precedence is playing, then favourite, then plain; a current row that is paused,
                // or whose source is not active, shows as favourite or plain.
                if (isCurrentPlaying && isPlaying && isSystemPlaybackActive) {
                    // 正在播放的音乐：使用播放状态的背景资源和贴纸颜色
                    itemView.setBackgroundResource(R.drawable.playing_music_background);
                    musicIcon.setColorFilter(0xFFDC18B8);
                } else if (favoriteStatuses[position]) {
                    // 收藏的音乐：使用收藏状态的背景资源和贴纸颜色
                    itemView.setBackgroundResource(R.drawable.favorite_music_background);
                    musicIcon.setColorFilter(0xFFFFD700);
                } else {
                    // 普通音乐：使用普通状态的背景资源和贴纸颜色
                    itemView.setBackgroundResource(R.drawable.list_item_background);
                    musicIcon.clearColorFilter();
                }
            }
        }

        /**
         * The badge animators repeat forever, so they are cancelled whenever a row is recycled.
         */
        @Override
        public void onViewRecycled(@NonNull MusicAdapter.MusicViewHolder holder) {
            // 回收时取消动画
            stopNewBadgeAnimation(holder.newBadge);
            super.onViewRecycled(holder);
        }

        @NonNull
        @Override
        public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
            return new MusicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MusicViewHolder holder, int position) {
            onBindViewHolder(holder, position, new ArrayList<>());
        }

        @Override
        public void onBindViewHolder(@NonNull MusicViewHolder holder, int position, @NonNull List<Object> payloads) {
            // 只更新播放时间的局部刷新
            if (!payloads.isEmpty()) {
                for (Object p : payloads) {
                    // A time-only payload is honoured only for the current bundled row while it
                    // plays from the system source; otherwise, including a payload that arrives
                    // after a pause, the row gets a full bind.
                    if ("UPDATE_PLAYING_TIME".equals(p) && position == currentMusicIndex && isPlaying && isSystemPlaybackActive) {
                        updatePlayingTime(holder);
                        return;
                    }
                }
            }

            // 确保跑马灯开启
            try { holder.musicName.setSelected(true); } catch (Exception ignore) {}

            // 全量设置
            fullBind(holder, position);
        }

        private void updatePlayingTime(MusicViewHolder holder) {
            // Leaves the text unchanged when the player is in an invalid state or reports a
            // duration of 0 or less, so the last shown value stays. Example: 65,000 ms of 200,000
            // ms shows 01:05/03:20.
            if (mediaPlayer != null && isPlaying && isSystemPlaybackActive) {
                try {
                    int currentPosition;
                    int duration;
                    
                    try {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        duration = mediaPlayer.getDuration();
                    } catch (IllegalStateException e) {
                        // MediaPlayer状态无效，不更新显示
                        return;
                    }
                    
                    if (duration <= 0) return; // 无效时长不更新
                    
                    int currentMinutes = currentPosition / 60000;
                    int currentSeconds = (currentPosition % 60000) / 1000;
                    int totalMinutes = duration / 60000;
                    int totalSeconds = (duration % 60000) / 1000;
                    holder.durationText.setText(String.format("%02d:%02d/%02d:%02d", 
                        currentMinutes, currentSeconds, totalMinutes, totalSeconds));
                } catch (Exception e) {
                    LogUtils.INSTANCE.e(TAG, "更新播放时间异常: " + e.getMessage(), e);
                }
            }
        }

        private void fullBind(MusicViewHolder holder, int position) {
            // 设置音乐标题
            holder.musicName.setText(cs(musicTitles.get(position)));

            // 只有特定位置的音乐才显示NEW标签，并启动动画
            if (position == 2 || position == 6) {
                // Only rows 2 and 6 get the animated badge; every other bind stops any animation
                // left on a recycled holder.
                holder.newBadge.setVisibility(View.VISIBLE);
                startNewBadgeAnimation(holder.newBadge);
            } else {
                holder.newBadge.setVisibility(View.GONE);
                stopNewBadgeAnimation(holder.newBadge);
            }

            // 更新按钮状态
            holder.updateLikeButtonState(position);

            // 保证系统列表中始终显示总时长（包含当前播放项）
            boolean isCurrentPlaying = (position == currentMusicIndex);
            // The playing current row shows elapsed and total time with a pause icon; every other
            // row shows the measured total, or a placeholder until loadSystemDurationsAsync has
            // filled systemDurationTexts.
            if (isCurrentPlaying) {
                if (isPlaying && isSystemPlaybackActive) {
                    holder.playButton.setImageResource(R.drawable.ic_pause);
                    holder.itemView.setBackgroundResource(R.drawable.playing_music_background);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.musicIcon.setColorFilter(0xFFDC18B8); // 播放状态贴纸颜色
                    updatePlayingTime(holder); // 播放中显示播放进度
                } else {
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    if (favoriteStatuses[position]) {
                        holder.itemView.setBackgroundResource(R.drawable.favorite_music_background);
                        holder.musicIcon.setColorFilter(0xFFFFD700); // 收藏状态贴纸颜色
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.list_item_background);
                        holder.musicIcon.clearColorFilter();
                    }
                    holder.durationText.setVisibility(View.VISIBLE); // 即使是当前项但不在播放也显示总时长
                    if (systemDurationsLoaded && position < systemDurationTexts.length) {
                        holder.durationText.setText(systemDurationTexts[position]);
                    } else {
                        holder.durationText.setText(cs("总时长--:--"));
                    }
                }
            } else {
                if (favoriteStatuses[position]) {
                    // 收藏项
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    holder.itemView.setBackgroundResource(R.drawable.favorite_music_background);
                    holder.durationText.setVisibility(View.VISIBLE); // 展示总时长
                    holder.musicIcon.setColorFilter(0xFFFFD700); // 收藏状态贴纸颜色
                    if (systemDurationsLoaded && position < systemDurationTexts.length) {
                        holder.durationText.setText(systemDurationTexts[position]);
                    } else {
                        holder.durationText.setText(cs("总时长--:--")); // 懒加载占位
                    }
                } else {
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    holder.itemView.setBackgroundResource(R.drawable.list_item_background);
                    holder.durationText.setVisibility(View.VISIBLE); // 系统列表显示总时长
                    holder.musicIcon.clearColorFilter(); // 清除普通状态贴纸颜色
                    if (systemDurationsLoaded && position < systemDurationTexts.length) {
                        holder.durationText.setText(systemDurationTexts[position]);
                    } else {
                        holder.durationText.setText(cs("总时长--:--"));
                    }
                }
            }

            // 如果存在收藏项，设置收藏按钮视觉
            if (hasFavorites && favoriteStatuses[position]) {
                // The heart from updateLikeButtonState is tinted again here only while
                // hasFavorites is true; otherwise the tint is cleared, even on a favourite row.
                holder.likeButton.setImageResource(R.drawable.ic_heart_filled);
                holder.likeButton.setColorFilter(0xFFFF4D4D);
            } else {
                holder.likeButton.clearColorFilter();
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows musicTitles, which has twelve entries.
            return musicTitles.size();
        }

    }
}
