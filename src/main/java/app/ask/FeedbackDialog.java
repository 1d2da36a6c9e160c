/*
 * The feedback dialog opened from the settings page: a text box, an optional email and an optional
 * screenshot picked from the gallery. MainActivity hands every activity result here first; the
 * pick result is shrunk (FeedbackPayload.sampleFactor, then fitSize to a 1280px long side) and
 * written as JPEG into cacheDir/feedback through FeedbackProvider's URI, which also feeds the
 * preview and the upload. 发送 posts FeedbackPayload.buildPayload to {api}/feedback on a worker
 * thread and keeps the dialog open until the reply's ok flag says it arrived. dismissCurrent closes
 * the dialog when the activity is destroyed.
 */
package app.ask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.TokenStore;
import app.core.UpdateChecker;
import app.core2.FeedbackPayload;
import app.core2.HttpClient;
import app.core2.RemoteConfig;

import com.au79.monitor.FeedbackProvider;
import com.au79.monitor.ui.UiKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/** 意见反馈：文字 + 可选截图。 */
public abstract class FeedbackDialog {
    public static final int REQUEST_PICK = 7901;
    public static final int MAX_SIDE = 1280;

    /** The open dialog and its views; all null while none is shown. */
    public static AlertDialog current;
    public static Activity owner;
    public static ImageView preview;
    /** The attached screenshot in cacheDir/feedback, or null. */
    public static File shot;

    public static void show(final Activity activity) {
        dismissCurrent();
        owner = activity;
        shot = null;
        LinearLayout root = UiKit.createColumn(activity);
        int p = UiKit.toPixels(activity, 18);
        root.setPadding(p, UiKit.toPixels(activity, 8), p, 0);
        final EditText text = new LiquidityPanel(activity).createInput("遇到的问题或建议…");
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(4);
        root.addView(text);
        final EditText email = new LiquidityPanel(activity).createInput("邮箱（选填，方便回复你）");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(email);
        TextView pick = UiKit.createTagView(activity, "＋ 附一张截图", false);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
                } catch (Throwable t) {
                    Toast.makeText(activity, "没有可用的相册", Toast.LENGTH_SHORT).show();
                }
            }
        });
        root.addView(pick);
        preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(UiKit.toPixels(activity, 160));
        preview.setVisibility(View.GONE);
        root.addView(preview);
        final TextView status = UiKit.createTextView(activity, "", 12, UiKit.textMutedColor, false);
        root.addView(status);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("意见反馈")
                .setView(root)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", null)
                .create();
        current = dialog;
        dialog.show();
        // Set after show, so a tap on 发送 does not close the dialog before the reply is known.
        final Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String body = text.getText().toString().trim();
                if (body.isEmpty()) { status.setText("先写几句再发送"); return; }
                final String mail = email.getText().toString();
                final File image = shot;
                send.setEnabled(false);
                status.setText("发送中…");
                new Thread(new Runnable() {
                    @Override public void run() {
                        boolean ok = false;
                        try {
                            byte[] jpeg = image == null ? null : readImage(activity.getContentResolver(), FeedbackProvider.feedbackUri(image));
                            String payload = FeedbackPayload.buildPayload(TokenStore.load(activity), body, mail, jpeg,
                                    String.valueOf(UpdateChecker.readVersionCode(activity)), System.currentTimeMillis());
                            ok = FeedbackPayload.isOk(HttpClient.postJson(RemoteConfig.buildUrl("feedback"), payload));
                        } catch (Throwable t) {
                            Log.w("79AU.feedback", "发送失败: " + t);
                        }
                        final boolean sent = ok;
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (sent) {
                                    Toast.makeText(activity, "已收到，谢谢反馈", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                } else {
                                    status.setText("发送失败，请稍后再试");
                                    send.setEnabled(true);
                                }
                            }
                        });
                    }
                }, "au79-feedback").start();
            }
        });
    }

    /** Takes the gallery pick; true means the result was this dialog's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || owner == null) return true;
        try {
            ContentResolver resolver = owner.getContentResolver();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(data.getData())) { BitmapFactory.decodeStream(in, null, bounds); }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = FeedbackPayload.sampleFactor(bounds.outWidth, bounds.outHeight, MAX_SIDE);
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(data.getData())) { bitmap = BitmapFactory.decodeStream(in, null, opts); }
            int[] size = FeedbackPayload.fitSize(bitmap.getWidth(), bitmap.getHeight(), MAX_SIDE);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
            if (scaled != bitmap) bitmap.recycle();
            File file = new File(new File(owner.getCacheDir(), "feedback"), "shot.jpg");
            Uri uri = FeedbackProvider.feedbackUri(file);
            try (OutputStream out = resolver.openOutputStream(uri)) { scaled.compress(Bitmap.CompressFormat.JPEG, 85, out); }
            scaled.recycle();
            shot = file;
            if (preview != null) {
                preview.setImageURI(null);
                preview.setImageURI(uri);
                preview.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            Toast.makeText(owner, "截图读取失败", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The dialog asks for no permission (a gallery pick needs none), so every permission result
     * goes on to MainActivity.
     */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        return false;
    }

    public static void dismissCurrent() {
        if (current != null && current.isShowing()) current.dismiss();
        current = null;
        owner = null;
        preview = null;
    }

    public static byte[] readImage(ContentResolver resolver, Uri uri) throws java.io.IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }
}
