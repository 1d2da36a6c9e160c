/*
 * Reads the signing certificate of the installed package, hashes the first one with SHA-256 and
 * compares the hex digest against a built-in fingerprint to classify the build. getSignatureStatus
 * feeds describeSignatureStatus, which maps the status to user-facing text. formatFingerprint
 * turns a hex digest into colon-separated uppercase pairs for display.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * APK 签名指纹校验：读取已安装包的 SHA-256 签名，与官方指纹比对。
 */
public abstract class SignatureVerifier {

  public static SignatureStatus getSignatureStatus(Context context) {
    String sha256 = readSignatureSha256(context);
    // A read or hashing failure arrives here as null and is reported as unreadable, not as a
    // mismatch.
    if (sha256 == null) return SignatureStatus.UNREADABLE;
    // The comparison ignores case, so an uppercase digest still matches.
    return "dbc4e496cf531b89d787f4b5719ad4544c1b7a703b2e505d05810bee3694e2ef".equalsIgnoreCase(sha256)
        ? SignatureStatus.OK : SignatureStatus.MISMATCH;
  }

  public static String readSignatureSha256(Context context) {
    try {
      PackageManager packageManager = context.getPackageManager();
      String packageName = context.getPackageName();
      Signature[] signatures;
      // API 28 and later use the signing-info API; older releases read the legacy signatures
      // field.
      if (Build.VERSION.SDK_INT >= 28) {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (packageInfo.signingInfo == null) return null;
        signatures = packageInfo.signingInfo.hasMultipleSigners()
            ? packageInfo.signingInfo.getApkContentsSigners()
            : packageInfo.signingInfo.getSigningCertificateHistory();
      } else {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        signatures = packageInfo.signatures;
      }
      if (signatures == null || signatures.length == 0) return null;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Only the first certificate in the array is hashed.
      byte[] hash = digest.digest(signatures[0].toByteArray());
      StringBuilder out = new StringBuilder();
      // %02x writes each byte as two lowercase hex digits, treating negative bytes as unsigned, so
      // the 32-byte digest yields 64 characters.
      for (byte b : hash) out.append(String.format("%02x", b));
      return out.toString();
    } catch (Exception e) {
      return null;
    }
  }

  public static String describeSignatureStatus(Context context) {
    switch (getSignatureStatus(context)) {
      case OK:        return "✅ 签名校验通过，这是官方发布的包";
      case UNKNOWN:   return "⚠ 开发版本：未内置官方签名指纹，无法校验来源";
      case MISMATCH:  return "🚨 签名与官方不符！这个安装包**可能被人改过**，请立刻卸载，并从官方渠道重新下载。";
      // Unreadable and any status without its own case share this text.
      case UNREADABLE:
      default:        return "⚠ 读不到签名信息，无法校验";
    }
  }

  public static String formatFingerprint(String fpHex) {
    // Null or fewer than 8 characters gives a placeholder. An odd length leaves a lone final
    // character, so "abcdef123" becomes AB:CD:EF:12:3.
    if (fpHex == null || fpHex.length() < 8) return "暂无数据";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < fpHex.length(); i += 2) {
      if (i > 0) out.append(':');
      out.append(fpHex.substring(i, Math.min(i + 2, fpHex.length())).toUpperCase());
    }
    return out.toString();
  }

  public enum SignatureStatus {
    OK,
    UNKNOWN,    // 开发版：未内置官方指纹
    MISMATCH,
    UNREADABLE
  }
}
