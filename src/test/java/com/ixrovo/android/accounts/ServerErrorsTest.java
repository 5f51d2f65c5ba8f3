/*
 * Checks how Wrapper turns failed server replies into user-facing texts, using a bare ServerSocket
 * that answers each request with one canned status line and body. answerWithSocket starts a
 * background thread that reads and discards each request, waits on the held latch, then writes the
 * current reply. A test sets reply (and optionally a fresh latch) before it triggers a request,
 * and closeSocket stops the thread after each test. forgotPasswordError turns one status and body
 * into the callback's error text; the other tests cover mapError directly, a failed connection on
 * login, and a 401 that signs the user out at launch.
 */
package com.ixrovo.android.accounts;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.ui.LoginActivity;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * How Wrapper turns failed replies into the texts the screens show (getError, mapError). The replies come from a
 * bare socket, since some carry reason phrases of their own.
 */
public class ServerErrorsTest extends AccountsTestBase {

    /**
     * Written by the test thread and read by the socket thread on each request, hence volatile; it
     * starts at the status code, without the HTTP version.
     */
    private volatile String reply;
    private ServerSocket socket;
    /** Keeps the answer back until the test lets it go. */
    private volatile CountDownLatch held = new CountDownLatch(0);

    @Test
    public void errorBodiesReasonPhrasesAndFailuresAreMapped() throws Exception {
        answerWithSocket();
        assertEquals(string(R.string.invalid_email), forgotPasswordError("400 Bad Request", "{\"errors\":[\"Invalid email\"]}"));
        assertEquals(string(R.string.incorrect_username_or_password),
                forgotPasswordError("400 Bad Request", "{\"errors\":[],\"error\":\"invalid_grant\"}"));
        assertEquals(string(R.string.general_connection_error), forgotPasswordError("500 Internal Server Error", "{}"));
        // The 403's own reason phrase, not its empty body, selects the device-limit text.
        assertEquals(string(R.string.device_limit_reached), forgotPasswordError("403 Device limit reached", "{}"));
        assertEquals(string(R.string.connection_error), forgotPasswordError("502 Bad Gateway", "<html>Bad Gateway</html>"));
        // An error text with no mapping comes back as the server sent it, followed by a newline.
        assertEquals("Quota exceeded\n", forgotPasswordError("429 Too Many Requests", "{\"errors\":[\"Quota exceeded\"]}"));
    }

    @Test
    public void mapErrorTranslatesServerAndExceptionTexts() {
        Wrapper wrapper = Wrapper.getInstance(context);
        assertEquals(string(R.string.operation_cannot_be_performed_at_this_time), wrapper.mapError("Not Found"));
        assertEquals(string(R.string.incorrect_username_or_password),
                wrapper.mapError("The user name or password is incorrect.\n"));
        assertEquals(string(R.string.connection_error),
                wrapper.mapError("java.net.SocketTimeoutException: timeout"));
        assertEquals(string(R.string.incorrect_password_format), wrapper.mapError("Password must be longer.\n"));
        assertEquals(string(R.string.email_already_registered),
                wrapper.mapError("This email address is already registered.\n"));
        assertEquals(string(R.string.access_denied), wrapper.mapError("You have to log in in order to use the api\n"));
        assertEquals(string(R.string.incorrect_password), wrapper.mapError("Incorrect password.\n"));
        assertEquals(string(R.string.unrecognized_device_token), wrapper.mapError("Unrecognized device token\n"));
    }

    @Test
    public void connectionFailureShowsTheConnectionError() throws Exception {
        // Nothing in this test listens on that loopback port, so the login request cannot connect.
        pointAppAt("http://127.0.0.1:9/");
        final LoginActivity login = (LoginActivity) AppStart.launch();
        type(login, R.id.grp_email, EMAIL);
        type(login, R.id.grp_password, PASSWORD);
        click(login, R.id.btn_login);
        waitFor("connection error", () -> snackbar(login).equals(string(R.string.connection_error)));
    }

    @Test
    public void unrecognizedDeviceTokenOnResumeSignsOutToLoginWithTheMessage() throws Exception {
        signInWithServer();
        answerWithSocket();
        reply = "401 Unrecognized device token\r\nContent-Length: 2\r\n\r\n{}";
        // The latch is replaced before launch, so the 401 cannot be written until countDown below,
        // after launch has returned.
        held = new CountDownLatch(1);
        final MainActivity main = (MainActivity) AppStart.launch();
        held.countDown();
        waitFor("sign-out", main::isFinishing);

        assertNull(UserPrefs.getLoggedInUser(context));
        final LoginActivity login = next(main, LoginActivity.class);
        assertEquals(string(R.string.unrecognized_device_token), snackbar(login));
    }

    private String forgotPasswordError(String status, String body) throws Exception {
        // Content-Length counts the UTF-8 bytes of the body; for example, "{}" gives 2.
        reply = status + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        // A one-element array lets the anonymous callback store the result; "success" marks
        // onSuccess so that the wait also ends on that path.
        final String[] error = new String[1];
        Wrapper.getInstance(context).forgotPassword(EMAIL, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                error[0] = "success";
            }

            @Override
            public void onError(String errorMessage) {
                error[0] = errorMessage;
            }
        });
        waitFor(status, () -> error[0] != null);
        return error[0];
    }

    /** Points the app at a socket that answers every request with {@link #reply}. */
    private void answerWithSocket() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the app's base
        // URL; only loopback is bound, with a backlog of 10.
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                            StandardCharsets.UTF_8));
                    int length = 0;
                    // Reads header lines up to the blank line and keeps only Content-Length,
                    // matched without regard to case; substring(15) drops the 15-character
                    // "content-length:" prefix.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    // Skips the request body so that the whole request has been read before the
                    // answer goes out.
                    in.skip(length);
                    held.await();
                    OutputStream out = connection.getOutputStream();
                    // "Connection: close" is added before the blank line so the client does not
                    // reuse the connection, and each request gets its own accept.
                    out.write(("HTTP/1.1 " + reply.replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n"))
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    // Any failure ends the thread, including accept throwing once closeSocket has
                    // closed the socket.
                    return;
                }
            }
        });
        // As a daemon, a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        pointAppAt("http://127.0.0.1:" + socket.getLocalPort() + "/");
        // Kept so that closeSocket can close it after the test.
        this.socket = socket;
    }

    @After
    public void closeSocket() throws Exception {
        if (socket != null) {
            socket.close();
        }
    }
}
