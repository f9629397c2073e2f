package jp.ixveza.app.docomoshop;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * テスト用: ショップサーバーの代役 (stubs/server/ShopServer.java) を別プロセスで動かし、受け取った POST を読む。
 * Robolectric はサンドボックスごとにこのクラスを読み直すので、起動済みかはポートで判断する。
 */
class StubServer {

    static synchronized void ensureRunning() throws Exception {
        if (listening(443)) {
            return;
        }
        // 出力は surefire の通信路 (標準出力) を乱さないよう一時ディレクトリのログへ
        File log = new File(System.getProperty("java.io.tmpdir"), "ShopServer.log");
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ShopServer.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        while (!(listening(80) && listening(443))) {
            if (!server.isAlive()) {
                throw new IllegalStateException("ShopServer exited (" + server.exitValue() + "), see " + log);
            }
            Thread.sleep(100);
        }
    }

    /** script (例 "user_regist.php") が受け取ったフォームを届いた順に */
    static JSONArray posts(String script) throws Exception {
        URL url = new URL("http://127.0.0.1/_posts?script=" + URLEncoder.encode(script, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
