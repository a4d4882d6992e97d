/*
 * Turns a line of typed input into one of three actions and reports the result through a shared
 * Toaster. Input starting with "/" is matched against the aliases of methods marked @Command on a
 * Commands instance, which are found by reflection at construction. Input containing "@" sends a
 * raw packet to one connected player, and anything else is broadcast as a chat line. Results are
 * language keys or text carrying $W, $E or $D markers. Toaster.show reads those markers to choose
 * a dialog, a red log line or a debug-only message, and it returns false for errors not shown in a
 * dialog.
 */
package me.calvadex.boxgame.command;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.data.Options;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.util.debug.Debug;
import me.calvadex.boxgame.views.ButtonBar;
import me.calvadex.boxgame.views.Gui;

public class CommandHandler {
	private final Set<callable> commands = new HashSet<>();

	@SuppressLint("ShowToast")
	public CommandHandler() {
		register(new Commands());
	}

	private void register(Object executor) {
		// getDeclaredMethods includes private methods, which is why callable makes each one
		// accessible before invoking it.
		for (Method method : executor.getClass().getDeclaredMethods()) if (method.isAnnotationPresent(Command.class)) commands.add(new callable(executor, method));
	}

	List<callable> getCommands() {return new ArrayList<>(commands);}

	public void run(String command, boolean force) {D.toaster.show(handle(command, force));}

	/**
	 * When commands are not allowed, the text is sent as chat without parsing "/" or "@"; empty
	 * text sends nothing and counts as success.
	 */
	public boolean run(boolean allowcommands, String text) {
		if (allowcommands) return D.toaster.show(handle(text, false)); else {
			if (!text.isEmpty()) {
				String msg = LoginHandler.builduser() + "&r: " + text.trim();
				D.connect.send("ts" + msg);
				ButtonBar.list.add(new Gui.Item(msg));
				return D.toaster.show(msg);
			} else return true;
		}
	}

	public String handle(String command, boolean force) {
		try {
			if (command.isEmpty()) return null;
			// Runs of spaces split into single words, so "/tp  3" gives ["/tp", "3"]; the whole
			// array, command word included, is later passed to the command method.
			String[] args = command.trim().split(" +");
			String cmd = args.length == 0 ? "" : args[0];
			if (cmd.startsWith("/")) {
				for (callable callable : commands) if (callable.cancall(cmd.substring(1))) {
					// permission check is disabled
					if (false && callable.perm > D.connect.perm()) return "$E" + LanguageRegistry.get("command.noperm");
					String output = callable.call(args);
					// A command's return value is used as a language key, so commands return keys
					// rather than final text; null means there is nothing to show.
					return output == null ? null : LanguageRegistry.get(output);
				}
				return LanguageRegistry.get(unknown(args));
			} else if (command.contains("@")) {
				// The last '@' splits the text, so "ping@x@2" sends "ping@x" to player 2; the
				// player may be named by index or by username, both compared ignoring case.
				String user = command.substring(command.lastIndexOf('@') + 1);
				String packet = command.substring(0, command.lastIndexOf('@'));
				for (WirelessPlayer wp : D.connect.players()) if (user.equalsIgnoreCase(String.valueOf(wp.index)) || user.equalsIgnoreCase(wp.username)) {
					// Only the first matching player receives the packet, with "@0" appended.
					wp.out.println(packet + "@0");
					return LanguageRegistry.get("command.packet.sent", packet, wp.username);
				}
				StringBuilder builder = new StringBuilder();
				// With no match, every connected player is listed in a dialog so the right name or
				// index can be picked.
				for (WirelessPlayer wp : D.connect.players()) builder.append(wp).append("\n\n");
				D.toaster.show(builder.toString() + "$W");
				return "$W" + LanguageRegistry.get("command.packet.unknownuser", user);
			} else {
				String msg = LoginHandler.builduser() + "&r: " + command.trim();
				// The "ts" prefix marks the line as chat for the connection; the same text is also
				// kept in the ButtonBar list.
				D.connect.send("ts" + msg);
				ButtonBar.list.add(new Gui.Item(msg));
				return msg;
			}
		} catch (Throwable ex) {
			// Any failure, including exceptions thrown by a command, ends here and becomes an
			// error-marked result instead of propagating.
			Utils.show(ex);
			return "$EException";
		}
	}

	String unknown(String[] args) {return "$E" + LanguageRegistry.get("command.unknown", TextUtils.join(" ", args));}

	public class callable {
		final String syntax;
		final List<String> alias;
		private final Object executor;
		private final Method method;
		private final int perm;

		private callable(Object executor, Method method) {
			Command annotation = method.getAnnotation(Command.class);
			method.setAccessible(true);
			this.executor = executor;
			this.method = method;
			this.syntax = annotation.syntax();
			this.perm = annotation.perm();
			String[] aliases = annotation.alias();
			// Without explicit aliases, the method name itself is the only alias.
			if (aliases.length == 0) alias = Collections.singletonList(method.getName()); else alias = Arrays.asList(aliases);
		}

		private boolean cancall(String cmd) {return alias.contains(cmd);}

		private String call(String[] args) throws Throwable {
			method.setAccessible(true);
			// Exceptions thrown inside the command arrive wrapped in InvocationTargetException;
			// the original is rethrown so handle reports the command's own error.
			try {
				// The args array is wrapped in an Object[] so it reaches the method as one
				// String[] parameter instead of being spread as separate arguments.
				Object result = method.invoke(executor, new Object[]{args});
				return result == null ? null : result.toString();
			} catch (InvocationTargetException e) {throw e.getTargetException();}
		}
	}

	public static class Toaster {
		/**
		 * One Toast is reused, so a new message replaces the text of the one currently showing
		 * rather than queueing behind it.
		 */
		private final Toast toast = Toast.makeText(Utils.getMain(), "", Toast.LENGTH_LONG);

		@SuppressLint("ShowToast")
		public Toaster() {}

		/**
		 * $W = shown in a dialog window instead of a toast, $E = logged as error, $D = debug output
		 * (only shown if {@link Options#runasDebug})
		 */
		public boolean show(final String message) {
			if (message != null && (!message.contains("$D") || Options.runasDebug)) {
				if (message.contains("$E")) Debug.red(message); else if (message.contains("$D")) Debug.blue(message);
				Runnable run = new Runnable() {
					@Override
					public void run() {
						if (message.contains("$W")) Utils.run(new Runnable() {
							@Override
							public void run() {
								TextView tv = new TextView(Utils.getMain());
								// Dialogs strip all three markers; the toast branch strips only $E
								// and $D, since a $W message never reaches it.
								tv.setText(Utils.format(message.replaceAll("\\$[WED]", "")));
								ScrollView scrollView = new ScrollView(Utils.getMain());
								if (message.contains("$E")) tv.setTextColor(Color.RED);
								scrollView.addView(tv);
								new AlertDialog.Builder(Utils.getMain()).setView(scrollView).show();
							}
						}); else {
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setText(Utils.format(message.replaceAll("\\$[ED]", "")));
							toast.show();
						}
					}
				};
				// If Utils.run throws, the runnable is run directly on the calling thread instead.
				try {
					Utils.run(run);
				} catch (Exception e) {
					Utils.show(e);
					run.run();
				}
			}
			// Gives true for null, for any $W message and for anything without $E, and false only
			// for an error shown as a toast: "$Ebad" gives false but "$W$Ebad" gives true.
			return message == null || message.contains("$W") || !message.contains("$E");
		}
	}
}
