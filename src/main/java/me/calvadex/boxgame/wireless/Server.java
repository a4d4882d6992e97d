/*
 * Hosts a multiplayer game over TCP on port 49149. start() replaces the current connection, resets
 * the shared options, and runs an accept loop on its own thread, giving each client its own reader
 * thread. A client line starting "rg" registers that player, who is answered with the host's user,
 * bounds, style, level and option flags, then with the state of each other connected player. Lines
 * that receive accepts are relayed to the other clients, tagged "@index", where index 0 stands for
 * the host. If the accept loop fails without being interrupted, play falls back to single player.
 */
package me.calvadex.boxgame.wireless;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.ButtonBar;
import me.calvadex.boxgame.views.Gui;

public class Server extends Connection {

	/**
	 * Backed by a ConcurrentHashMap so the accept, reader, relay and disconnect threads can add,
	 * remove and iterate at the same time without ConcurrentModificationException.
	 */
	private final Set<WirelessPlayer> users = Collections.newSetFromMap(new ConcurrentHashMap<WirelessPlayer, Boolean>());
	private ServerSocket server;
	/**
	 * Next client index; it starts at 1 because 0 marks messages from the host.
	 */
	private int index;
	private Thread th;
	/**
	 * When true, every received line is also shown as a toast.
	 */
	private boolean show = false;
	private int perm = 2;

	@Override
	public void start() {
		// The previous connection is shut down before this one becomes D.connect.
		D.connect.disconnect();
		D.connect = this;
		D.options.draw = false;
		draw = false;
		nametags = true;
		collide = true;
		keller = false;
		users.clear();
		th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					server = new ServerSocket(49149);
					index = 1;
					while (true) {
						final Socket sock = server.accept();
						// Each accepted socket gets the next index, so the first client is 1 and
						// the second is 2.
						final int ind = index++;
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									WirelessPlayer wp = new WirelessPlayer();
									wp.socket = sock;
									wp.index = ind;
									wp.th = Thread.currentThread();
									// Autoflush is on, so each println is written to the socket at
									// once.
									wp.out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream())), true);
									wp.in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
									users.add(wp);
									String line;
									// readLine returns null once the client closes its stream,
									// which ends the loop.
									while ((line = wp.in.readLine()) != null) {
										if (show) D.toaster.show(line);
										if (line.startsWith("rg")) {
											wp.username = line.substring(2);
											wp.th.setName(wp.username);
											// Each reply ends in "@0" to mark the host as its
											// sender.
											wp.out.println("rg" + LoginHandler.builduser() + '@' + 0);
											wp.out.println("ps" + D.p.bound.x + ',' + D.p.bound.y + ',' + D.p.bound.w + ',' + D.p.bound.h + '@' + 0);
											wp.out.println("sy" + D.options.style.save() + '@' + 0);
											wp.out.println("lv" + LReg.active.nameD + '@' + 0);
											wp.out.println("op" + (collide ? 'C' : 'c') + (nametags ? 'N' : 'n') + (draw ? 'D' : 'd') + (keller ? 'K' : 'k') + '@' + 0);
											send("ts" + wp.username + "&r joined the Game", 0);
											ButtonBar.list.add(new Gui.Item(wp.username + "&r joined the Game"));
											D.toaster.show(wp.username + "&r joined the Game");
											// users already holds wp at this point, so wp is
											// skipped and it gets only the other players' state.
											for (WirelessPlayer other : users) {
												if (wp == other) continue;
												wp.out.println("rg" + other.username + '@' + other.index);
												wp.out.println("ps" + other.bound.toSimpleString(",", false) + '@' + other.index);
												wp.out.println("lv" + other.level + '@' + other.index);
												wp.out.println("sy" + other.style.save() + '@' + other.index);
											}
										}
										// Only lines that receive accepts are passed on, tagged
										// with this client's index.
										if (receive(line, wp)) {
											TickThread.lock.unlock();
											send(line, wp.index);
										}
									}
									sock.close();
									// A normal end of stream removes the player and sends "ur"
									// with its index to the others.
									users.remove(wp);
									D.toaster.show(wp.username + "&r left the Game");
									send("ur", wp.index);
									ButtonBar.list.add(new Gui.Item(wp.username + "&r left the Game"));
								} catch (Exception ex) {
									if (ex instanceof SocketException)
										D.toaster.show("Connection closed. " + ex.getMessage());
									else Utils.show(ex);
								} finally {
									// Runs on every exit path, including exceptions.
									try {
										sock.close();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
							}

						}).start();
					}
				} catch (Exception ex) {
					// Closing the server socket makes a blocked accept throw a SocketException,
					// which drops all players here.
					if (ex instanceof SocketException) {
						D.toaster.show("Connection lost. " + ex.getMessage());
						users.clear();
					}
					else Utils.show(ex);
					// disconnect() interrupts this thread first: a server that was switched or started anew
					// leaves the current connection alone.
					if (!Thread.currentThread().isInterrupted() && !(D.connect instanceof SinglePlayer)) D.singleplayer.start();
				}
			}
		});
		th.setName("ServerThread");
		th.start();
	}

	@Override
	public void send(String s) {
		send(s, 0);
	}

	@Override
	public Collection<WirelessPlayer> players() {
		return users;
	}

	/**
	 * Relays on a new thread so the caller does not block on slow sockets. The client whose index
	 * equals from is skipped; with from 0 (the host) no client is skipped, since clients start at
	 * 1.
	 */
	private void send(final String s, final int from) {
		new Thread() {
			@Override
			public void run() {
				for (Iterator<WirelessPlayer> itr = users.iterator(); itr.hasNext(); ) {
					WirelessPlayer wp = itr.next();
					if (from == wp.index) continue;
					wp.out.println(s + '@' + from);
					// checkError flushes and reports a failed write. The failed client is removed
					// and its departure sent with "ur", which starts another relay thread.
					if (wp.out.checkError()) {
						itr.remove();
						try {
							wp.socket.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						D.toaster.show(wp.username + "&r left the Game.");
						send("ur", wp.index);
						ButtonBar.list.add(new Gui.Item(wp.username + "&r left the Game."));
					}
				}
			}
		}.start();
	}

	@Override
	public void disconnect() {
		try {
			// Interrupting first lets the accept thread's catch block see the flag and skip
			// starting single player.
			if (th != null) th.interrupt();
			if (server != null) server.close();
			for (WirelessPlayer wp : users) {
				wp.socket.close();
				wp.th.interrupt();
			}
			users.clear();
		} catch (Exception ex) {
			Utils.show(ex);
		}
		for (WirelessPlayer wp : users) {
			try {
				wp.socket.close();
			} catch (Exception ex) {
				Utils.show(ex);
			}
			wp.th.interrupt();
		}
	}

	@Override
	protected void remove(WirelessPlayer wp) {
		try {
			// Closing the socket makes the client's blocked readLine fail, ending its reader
			// thread.
			wp.socket.close();
		} catch (IOException ex) {
			Utils.show(ex);
		}
		wp.th.interrupt();
		users.remove(wp);
	}

	@Override
	public int perm() {
		return perm;
	}

	@Override
	public boolean allowdraw() {
		return true;
	}

	@Override
	public String getIP() {
		return Utils.getIP();
	}
}
