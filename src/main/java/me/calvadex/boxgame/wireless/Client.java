/*
 * Joins a multiplayer session as a TCP client on port 49149 after asking for the server address in
 * a dialog. start(ip) replaces the current connection with this one and runs a thread that
 * connects, announces the local player, level and style, then reads lines until the socket fails.
 * Each line carries a sender index that selects or creates a WirelessPlayer in the users set
 * before the packet goes to Connection.receive or to the client's own pm and cd handling. When the
 * connection is lost, play falls back to single player unless disconnect() interrupted the reader.
 */
package me.calvadex.boxgame.wireless;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;

public class Client extends Connection{
    private Thread clientThread;
    private PrintWriter out;
    private Socket socket;
    /**
     * Concurrent so the reader thread can add players while other threads iterate players().
     */
    private final Set<WirelessPlayer> users = Collections.newSetFromMap(new ConcurrentHashMap<WirelessPlayer, Boolean>());
    private boolean show = false;
    private int perm = 1;

    @Override
    public int perm() {
        return perm;
    }

    @Override
    public String getIP() {
        return D.options.lastip;
    }

    @Override
    public void start() {
        final EditText input = new EditText(Utils.getMain());
        final AlertDialog ad = new AlertDialog.Builder(Utils.getMain()).setTitle(LanguageRegistry.get("wireless.client.title")).setView(input).show();
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    String s = input.getText().toString().replace('*', '.');
                    // a bare last octet is completed with the local network prefix
                    if(s.matches("[0-9]{0,3}")){
                        String ip = Utils.getIP();
                        // Without a local address the toast is shown, but the bare digits are
                        // still passed to start.
                        if(ip == null) D.toaster.show("$W" + LanguageRegistry.get("wireless.noconnect"));
                        else s = ip.substring(0, ip.lastIndexOf('.') + 1) + s;
                    }

                    start(s);
                    ad.dismiss();
                    return true;
                }
                return false;
            }
        });

        input.setInputType(InputType.TYPE_CLASS_PHONE);
        final Pattern pat = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}"+"(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])?$");
        input.addTextChangedListener(new TextWatcher() {
            private String mPreviousText = "";

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
                if (pat.matcher(s.toString().replace('*', '.')).matches()) mPreviousText = s.toString().replace('*', '.');
                else s.replace(0, s.length(), mPreviousText);
            }
        });

        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    String s = input.getText().toString().replace('*', '.');
                    String ip = Utils.getIP();
                    // Unlike the Done action, Enter is refused when there is no local address, and
                    // the dialog stays open.
                    if(ip == null){
                        D.toaster.show("$W" + LanguageRegistry.get("wireless.noconnect"));
                        return false;
                    }else if(s.matches("[0-9]{0,3}")) s = ip.substring(0, ip.lastIndexOf('.') + 1) + s;

                    start(s);
                    ad.dismiss();
                    return true;
                }
                return false;
            }
        });

        input.setText(D.options.lastip);
        if(input.getText().length() != 0) input.setSelection(input.getText().length());
    }

    public void start(final String ip){
        // The old connection is shut down before this one becomes D.connect, and the session
        // options are reset to client defaults.
        D.connect.disconnect();
        D.connect = this;
        D.options.draw = false;
        D.options.lastip = ip;
        Connection.draw = false;
        Connection.nametags = true;
        Connection.collide = true;
        Connection.keller = false;
        users.clear();

        D.options.save();

        clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gives the thread a Looper so Android code that requires one can be called
                    // from it.
                    Looper.prepare();
                    InetAddress serverAddr = InetAddress.getByName(ip);
                    socket = new Socket(serverAddr, 49149);
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                    // Registration, position with size, level name and style go out first, so the
                    // server knows the player before tick starts sending only changes.
                    send("rg" + LoginHandler.builduser());
                    send("ps" + D.p.bound.x + "," + D.p.bound.y + "," + D.p.bound.w + "," + D.p.bound.h);
                    send("lv" + LReg.active.nameD);
                    send("sy" + D.options.style.save());

                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    String line;
                    while ((line = in.readLine()) != null) {
                        if (show) D.toaster.show(line);

                        // each line ends with "@" and the index of the sending player
                        WirelessPlayer wp = getorcreate(Integer.parseInt(line.substring(line.lastIndexOf('@') + 1)));
                        // For the line ps1.5,2@3 this leaves ps1.5,2 for player 3; a line without
                        // a numeric index after '@' throws and ends the loop through the catch
                        // block.
                        line = line.substring(0, line.lastIndexOf('@'));

                        // receive returns true for the shared packet types; pm and cd are
                        // understood only by the client.
                        if(receive(line, wp)) TickThread.lock.unlock();
                        else if(line.startsWith("pm")) perm = Utils.parseInt(line.substring(2), perm);
                        else if(line.startsWith("cd")) D.toaster.show(D.cmd.handle(line.substring(2), true));
                    }
                } catch (Exception e) {
                    // disconnect() interrupts this thread first: a client that was switched or
                    // started anew leaves the current connection alone.
                    boolean stopped = Thread.currentThread().isInterrupted();
                    // stopped is read before this branch interrupts the thread itself, so that
                    // self-interrupt cannot suppress the fall-back to single player.
                    if(e instanceof SocketException){
                        e.printStackTrace();
                        D.toaster.show("Connection lost. " + e.getMessage());
                        if (out != null) out.close();
                        users.clear();
                        clientThread.interrupt();
                    }else Utils.show(e);

                    if(!stopped && !(D.connect instanceof SinglePlayer)) D.singleplayer.start();
                }
            }
        });
        clientThread.setName("Client Thread");
        clientThread.start();
    }

    private WirelessPlayer getorcreate(int index){
        // Linear search by index; an unseen index creates and registers a new player, so the first
        // line from anyone adds them.
        for(WirelessPlayer wp : users) if(wp.index == index) return wp;
        WirelessPlayer wp = new WirelessPlayer();
        wp.index = index;
        users.add(wp);
        return wp;
    }

    @Override
    public void tick(){
        // Nothing is sent before the writer exists; after that the base class sends changed state
        // and a writer error switches to single player.
        if(out != null){
            super.tick();
            if (out.checkError()){
                D.toaster.show("Connection lost.");
                if(!(D.connect instanceof SinglePlayer)) D.singleplayer.start();
            }
        }
    }

    @Override
    public void send(final String message){
        // Each message is written on its own short-lived thread, keeping network I/O off the
        // caller's thread; a message sent before the writer exists is dropped.
        new Thread(){
            @Override
            public void run() {
                if(out != null) {
                    out.println(message);
                    if (out.checkError()){
                        D.toaster.show("Connection lost.");
                        if(!(D.connect instanceof SinglePlayer)) D.singleplayer.start();
                    }
                }
            }
        }.start();
    }

    @Override
    public Collection<WirelessPlayer> players() {
        return users;
    }

    @Override
    public void disconnect() {
        try{
            // Interrupting before closing makes the reader's resulting SocketException count as a
            // deliberate stop.
            if(clientThread != null) clientThread.interrupt();
            if(socket != null) socket.close();
            users.clear();
        }catch(Exception ex){
            Utils.show(ex);
        }
    }

    @Override
    protected void remove(WirelessPlayer wp) {
        users.remove(wp);
    }

    @Override
    public boolean allowdraw(){
        return draw;
    }
}
