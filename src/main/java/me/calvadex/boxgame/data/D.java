package me.calvadex.boxgame.data;

import android.graphics.Color;
import android.nfc.NfcAdapter;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.block.BlockBounce;
import me.calvadex.boxgame.block.BlockCheckpoint;
import me.calvadex.boxgame.block.BlockFinish;
import me.calvadex.boxgame.block.BlockMoveable;
import me.calvadex.boxgame.block.BlockRespawn;
import me.calvadex.boxgame.block.BlockSSwitch;
import me.calvadex.boxgame.block.BlockSSwitched;
import me.calvadex.boxgame.block.BlockSwitch;
import me.calvadex.boxgame.block.BlockSwitched;
import me.calvadex.boxgame.block.BlockVanish;
import me.calvadex.boxgame.command.CommandHandler;
import me.calvadex.boxgame.entity.Floater;
import me.calvadex.boxgame.entity.Player;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.GameView;
import me.calvadex.boxgame.wireless.Client;
import me.calvadex.boxgame.wireless.Connection;
import me.calvadex.boxgame.wireless.Server;
import me.calvadex.boxgame.wireless.SinglePlayer;

/**
 * Global state. Everything but p, floater, game and connect is set only by load(Main).
 */
public class D {
	public static Options options;
	public static Player p;
	public static Floater floater;
	public static GameView game;
	public static Connection connect;
	public static Server server;
	public static Client client;
	public static SinglePlayer singleplayer;
	public static CommandHandler.Toaster toaster;
	public static CommandHandler cmd;
	/** null on devices without NFC */
	public static NfcAdapter nfc;
	public static TickThread th;

	/**
	 * Called by Main.onCreate. A second call in the same process (a relaunch after finish()) reloads
	 * the game from storage as well: the level registry is rebuilt and the tick thread is handed the
	 * new activity.
	 */
	public static void load(Main m) {
		// first: GameView's static init and LReg.register read it; also restores progress and login
		options = new Options();
		// before anything calls Utils.getMain(): during onCreate it falls back to this thread's activity.
		// A new thread starts locked; a kept one is locked again until the new activity gets focus.
		if (th == null) th = new TickThread(m);
		else {
			TickThread.lock.lock();
			// lock() only takes effect at the end of a loop, which still uses the old activity's views:
			// wait until the thread is parked before it gets the new one, whose views do not exist yet
			while (th.isAlive() && th.getState() != Thread.State.WAITING) Thread.yield();
			th.m = m;
		}
		// Main builds its ButtonBar from the screen size before it measures it itself
		Utils.size(Utils.size);

		// chars a..m in the draw palette's order (Compresser reads level data as base 20/23)
		new Block().collide(false).register("air", 'a');
		new Block().color(Color.rgb(0, 92, 122)).register("ground", 'b');
		new BlockRespawn().color(Color.rgb(230, 30, 30)).register("respawn", 'c');
		// finish and check must let the player in, or their onCollide would never fire
		new BlockFinish().collide(false).register("finish", 'd');
		new BlockCheckpoint().color(Color.rgb(250, 230, 60)).collide(false).register("check", 'e');
		new BlockBounce().color(Color.rgb(255, 105, 180)).register("bounce", 'f');
		new BlockVanish().register("vanish", 'g');
		new BlockSwitch().color(Color.rgb(150, 60, 170)).register("switch", 'h');
		// switched is solid while its level is switched, unswitched while it is not
		new BlockSwitched().collide(false).register("switched", 'i');
		new BlockSwitched().register("unswitched", 'j');
		new BlockSSwitch().register("sswitch", 'k');
		new BlockSSwitched().register("sswitched", 'l');
		new BlockMoveable().color(Color.rgb(121, 85, 72)).register("move", 'm');
		// what Level.get answers off the grid: a solid wall, so nobody walks or falls out of the level
		new Block().color(Color.rgb(0, 92, 122)).register("outside", '#');

		cmd = new CommandHandler();
		toaster = new CommandHandler.Toaster();
		singleplayer = new SinglePlayer();
		server = new Server();
		client = new Client();
		// not singleplayer.start(): that disconnects the previous connection first
		connect = singleplayer;
		nfc = NfcAdapter.getDefaultAdapter(m);

		LReg.all.clear();
		LReg.lv.clear();
		LReg.draw.clear();
		LReg.coop.clear();
		LReg.extra.clear();
		LReg.down.clear();
		LReg.register(options.level);
	}
}
