/*
 * Both overloads pass their input to android.util.Base64.decode with DEFAULT flags and return the
 * decoded bytes.
 */
package jp.ixveza.app.docomoshop;

/**
 * Base64デコードクラス
 * 標準のBase64テキストをプラットフォームのデコーダーで復号する。
 */
public class Base64 {

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }

    public static byte[] decode(byte[] bytes) {
        return android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
    }
}
