/*
 * Builds an inline video player: a rounded black column holding a VideoView with media controls, a
 * status line, a fullscreen button and a hidden fallback row. The constructor assembles these
 * views and then calls load. load wires listeners that write progress into the status line and
 * arms a 15-second timeout. The ready, failed and released flags are shared by those listeners,
 * the delayed timeout, showError, reload and release. Errors reveal the fallback row, where reload
 * stops playback and runs load again. Fullscreen opens a separate dialog with its own player.
 */
package app.ask;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.au79.monitor.ui.UiKit;

public final class VideoPanel {
    public final Context context;
    public final String videoUrl;
    public final String browserUrl;
    public final LinearLayout root;
    public final VideoView videoView;
    public final TextView statusText;
    public final LinearLayout fallbackBar;
    /**
     * Bound to the main looper so the delayed timeout runs on the UI thread and can update views
     * directly.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * load clears ready and failed; onPrepared sets ready, showError sets failed and release sets
     * released. The timeout checks all three when it fires and stays silent if any is set.
     */
    public boolean ready; public boolean failed; public boolean released;
    private Runnable loadTimeout;

    public VideoPanel(Context context, String videoUrl, String browserUrl, int heightDp) {
        this.context = context; this.videoUrl = videoUrl; this.browserUrl = browserUrl;
        root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(UiKit.createRoundedBackground(Color.BLACK, UiKit.borderColor, 12, context)); root.setPadding(dp(6), dp(6), dp(6), dp(6));
        // The video spans the full width (-1) at heightDp tall. If building the MediaController
        // throws, the player simply has no controls and construction continues.
        videoView = new VideoView(context); videoView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(heightDp))); videoView.setBackgroundColor(Color.BLACK); try { MediaController c = new MediaController(context); c.setAnchorView(videoView); videoView.setMediaController(c); } catch (Throwable ignored) {} root.addView(videoView);
        statusText = UiKit.createTextView(context, "正在加载视频…", 11, UiKit.textMutedColor, false); statusText.setPadding(dp(4), dp(6), dp(4), 0); root.addView(statusText);
        LinearLayout bar = new LinearLayout(context); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setPadding(dp(2), dp(6), dp(2), 0); bar.addView(createButton("全屏播放", UiKit.accentColor, new View.OnClickListener(){public void onClick(View v){openFullscreen();}})); root.addView(bar);
        // The fallback row starts hidden and is only shown by showError or by a failed fullscreen
        // attempt.
        fallbackBar = new LinearLayout(context); fallbackBar.setOrientation(LinearLayout.HORIZONTAL); fallbackBar.setPadding(dp(2), dp(4), dp(2), 0); fallbackBar.setVisibility(View.GONE); fallbackBar.addView(createButton("重新加载", UiKit.highlightColor, new View.OnClickListener(){public void onClick(View v){reload();}}));
        // The browser button exists only for a non-empty browserUrl, so the row may hold just the
        // reload button. load runs last because showError needs statusText and fallbackBar to
        // exist.
        if (browserUrl != null && !browserUrl.isEmpty()) fallbackBar.addView(createButton("在浏览器打开", UiKit.warnColor, new View.OnClickListener(){public void onClick(View v){openInBrowser();}})); root.addView(fallbackBar); load();
    }

    public static VideoPanel create(Context context, String videoUrl, String browserUrl, int heightDp) { return new VideoPanel(context, videoUrl, browserUrl, heightDp); }

    // Starts loading the video and reports an error if nothing has loaded after 15 seconds.
    public final void load() { if (released) return; if (loadTimeout != null) mainHandler.removeCallbacks(loadTimeout); failed = false; ready = false; fallbackBar.setVisibility(View.GONE); statusText.setTextColor(UiKit.textMutedColor); statusText.setText("正在加载视频…");
        // Listeners are registered before setVideoURI so events for this URI reach them; each call
        // to load replaces the previous listeners.
        try {
            // If getDuration throws, d stays 0 and the duration suffix is omitted. For example,
            // d=125000 is shown as 2:05.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){public void onPrepared(MediaPlayer mp){ready=true;failed=false; int d=0; try{d=mp.getDuration();}catch(Throwable t){}; statusText.setTextColor(UiKit.successColor); statusText.setText("已开始播放"+(d>0?"（时长 "+formatTime(d)+"）":"")); try{mp.setLooping(false);}catch(Throwable t){} try{videoView.start();}catch(Throwable t){showError("无法开始播放："+describeError(t));}}});
            // Returning true marks the error as handled, so the player does not go on to report
            // completion.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){public boolean onError(MediaPlayer mp,int what,int extra){showError("播放出错（系统错误码 what="+what+" extra="+extra+"）"); return true;}});
            // Only buffering start and end change the text; returning false leaves all other info
            // events unhandled.
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener(){public boolean onInfo(MediaPlayer mp,int what,int extra){if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){statusText.setTextColor(UiKit.warnColor);statusText.setText("缓冲中…（网络较慢，已缓冲到会继续播）");} else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){statusText.setTextColor(UiKit.successColor);statusText.setText("缓冲完成，继续播放");} return false;}});
            // The timeout below is armed only if all of this setup succeeded, because the catch
            // block returns first.
            videoView.setVideoURI(Uri.parse(videoUrl));
        } catch (Throwable t) { showError("无法打开视频："+describeError(t)); return; } loadTimeout = new Runnable(){public void run(){if(!ready&&!failed&&!released)showError("15 秒内没有加载出来（弱网或服务器没有响应）");}}; mainHandler.postDelayed(loadTimeout,15000);
    }

    /**
     * Setting failed suppresses any pending timeout. The browser hint is appended only when a
     * browser URL exists.
     */
    public final void showError(String m){failed=true;statusText.setTextColor(UiKit.warnColor);statusText.setText("⚠ "+m+(browserUrl!=null&&!browserUrl.isEmpty()?"　可以点下面的「在浏览器打开」直接看。":""));fallbackBar.setVisibility(View.VISIBLE);}
    /**
     * Stops the current stream before load sets the URI again. It does nothing once the panel has
     * been released.
     */
    public final void reload(){if(released)return;try{videoView.stopPlayback();}catch(Throwable t){}load();}

    /**
     * The dialog player shares no flags with the inline one. Its timeout treats the text still
     * starting with the loading prefix as "not loaded yet", since onPrepared and onError both
     * replace it. Dismissing the dialog stops its playback. Any exception while building the
     * dialog is reported in the inline status line and reveals the fallback row.
     */
    public void openFullscreen() { if(browserUrl==null&&videoUrl==null)return; try{ final Dialog d=new Dialog(context); LinearLayout root=new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK); root.setPadding(dp(4),dp(4),dp(4),dp(4)); final VideoView vv=new VideoView(context); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,0,1f); vv.setLayoutParams(p); try{MediaController c=new MediaController(context);c.setAnchorView(vv);vv.setMediaController(c);}catch(Throwable t){} LinearLayout bar=new LinearLayout(context); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(Color.BLACK); bar.addView(createButton("关闭",UiKit.accentColor,new View.OnClickListener(){public void onClick(View v){d.dismiss();}})); if(browserUrl!=null&&!browserUrl.isEmpty())bar.addView(createButton("在浏览器打开",UiKit.warnColor,new View.OnClickListener(){public void onClick(View v){openInBrowser();}})); root.addView(bar); final TextView ft=UiKit.createTextView(context,"正在加载视频…",11,UiKit.textMutedColor,false); ft.setPadding(dp(4),dp(4),dp(4),dp(6)); ft.setBackgroundColor(Color.BLACK); root.addView(ft); root.addView(vv); vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){public void onPrepared(MediaPlayer mp){ft.setTextColor(UiKit.successColor);ft.setText("已开始播放");try{vv.start();}catch(Throwable t){ft.setText("⚠ 无法开始播放："+describeError(t));}}}); vv.setOnErrorListener(new MediaPlayer.OnErrorListener(){public boolean onError(MediaPlayer mp,int what,int extra){ft.setTextColor(UiKit.warnColor);ft.setText("⚠ 播放出错（what="+what+" extra="+extra+"）");return true;}}); vv.setVideoURI(Uri.parse(videoUrl)); mainHandler.postDelayed(new Runnable(){public void run(){if(!isPlayingSafely(vv)&&ft.getText().toString().startsWith("正在加载")){ft.setTextColor(UiKit.warnColor);ft.setText("⚠ 15 秒内没有加载出来（弱网或服务器没有响应）");}}},15000); d.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface i){try{vv.stopPlayback();}catch(Throwable t){}}}); d.setContentView(root); Window w=d.getWindow(); if(w!=null){w.setLayout(-1,-1);w.setBackgroundDrawableResource(android.R.color.black);} d.show(); } catch(Throwable t){statusText.setTextColor(UiKit.warnColor);statusText.setText("⚠ 全屏播放打不开（"+describeError(t)+"），可以在小窗里看或点「在浏览器打开」。");fallbackBar.setVisibility(View.VISIBLE);} }
    /**
     * Prefers browserUrl and falls back to videoUrl. NEW_TASK allows starting from a non-Activity
     * context. If the start fails, the status line shows the address so it can be copied.
     */
    public final void openInBrowser(){String u=(browserUrl!=null&&!browserUrl.isEmpty())?browserUrl:videoUrl;if(u==null||u.isEmpty())return;try{Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(u));i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);context.startActivity(i);}catch(Throwable t){statusText.setTextColor(UiKit.warnColor);statusText.setText("⚠ 打不开浏览器（"+describeError(t)+"），可以复制地址在电脑上看："+u);}}
    /**
     * Buttons wrap their content (-2) and are spaced by a 6dp right margin.
     */
    public final TextView createButton(String t,int c,View.OnClickListener l){TextView b=UiKit.createTextView(context,t,12,c,true);b.setSingleLine(true);b.setPadding(dp(10),dp(8),dp(10),dp(8));b.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor,UiKit.borderColor,16,context));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(6);b.setLayoutParams(lp);b.setOnClickListener(l);return b;}
    public final int dp(float v){return UiKit.toPixels(context,v);}
    /**
     * Sets released before stopping, so a pending timeout and any later load or reload do nothing.
     */
    public void release(){released=true;try{videoView.stopPlayback();}catch(Throwable t){}}
    public LinearLayout getRoot(){return root;}
    /**
     * Treats any exception from isPlaying as not playing.
     */
    public static boolean isPlayingSafely(VideoView view){try{return view.isPlaying();}catch(Throwable t){return false;}}
    /**
     * Yields the simple class name plus the message, or just the name when the message is null,
     * for example "IllegalStateException".
     */
    public static String describeError(Throwable t){if(t==null)return"未知错误";String m=t.getMessage();return t.getClass().getSimpleName()+(m==null?"":"："+m);}
    /**
     * Milliseconds are truncated to whole seconds and minutes never roll into hours. For example,
     * 65432 gives 1:05 and 3725000 gives 62:05.
     */
    public static String formatTime(int ms){int s=ms/1000;return(s/60)+":"+(s%60<10?"0":"")+(s%60);}
}
