/*
 * Builds a full-screen radial menu overlay and runs it. A static tree of Item nodes is pushed onto
 * a stack. RadialView draws the children of the top node as ring sectors and turns touch, hover,
 * scroll and key input into act(). act() descends, pages, goes back or passes a leaf's command to
 * doAction, which dispatches to bridges, other panels or chat. All state is static: init must run
 * before open, openCustom or close do anything. Vehicle controls use a request and reply cycle,
 * where openVehicleControls accepts the native reply only within a time window.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public final class HypeRadialMenu {
    private static Activity activity;
    private static FrameLayout root;
    private static HypeRadialBackdrop backdrop;
    private static ScrimView scrimView;
    private static RadialView radialView;
	/**
	 * Always within 0..6; setAdminLevel is the only writer and maps invalid input to 0.
	 */
	private static int adminLevel=0;
	/**
	 * With hasFamily and nationSystem, decides in mainMenu whether the Org/Fam entry is kept: any
	 * one of the three being true keeps it.
	 */
	private static boolean hasOrganization=false;
	private static boolean hasFamily=false;
	/** Mantém o hub Org/Fam visível mesmo sem organização ou família. */
	private static boolean nationSystem=false;
	
	
	public static void setAdminLevel(int level){
		// Anything outside 1..6 becomes 0, so 7 or -3 store 0 while 4 stores 4.
		adminLevel=(level<1||level>6)?0:level;
	}
	
	
	
	public static int adminLevel(){
		return adminLevel;
	}
	
	
	/**
	 * The two-argument form clears the nation flag, so Org/Fam then depends only on organization
	 * or family.
	 */
	public static void setMembership(boolean organization,boolean family){setMembership(organization,family,false);}
	
	
	
	public static void setMembership(boolean organization,boolean family,boolean nation){
		hasOrganization=organization;
		hasFamily=family;
		nationSystem=nation;
	}
	
	
	
	/**
	 * Rebuilds the main menu on every call from the static "menu" tree, so membership and glasses
	 * changes show up the next time the menu opens.
	 */
	static Item mainMenu(){
		Item menu=MENUS.get("menu");
		List<Item> items=new ArrayList<>();
		int glasses=HypeGlasses1209.any();
		for(Item item:menu.children){
			// Drops Org/Fam only when all three membership flags are false.
			if("Org/Fam".equals(item.title)&&!hasOrganization&&!hasFamily&&!nationSystem)continue;
			// When HypeGlasses1209.any() is nonzero, the Jogador children are copied before
			// addLeaves runs, so the shared static tree in MENUS is never changed.
			if(glasses!=0&&"Jogador".equals(item.title)&&item.children!=null){
				List<Item> child=new ArrayList<>(item.children);
				HypeGlasses1209.addLeaves(child);
				items.add(new Item(item.title,item.icon,child,true));
			}else{
				items.add(item);
			}
		}
		return new Item(menu.title,menu.icon,items,menu.systemCaption);
	}
	
	/**
	 * Up to 8 children fit on one ring. Beyond that, each page shows 7 real children plus a
	 * synthetic "Mais…" sector, so the ring still has 8 slots.
	 */
	private static final int PAGE_SIZE = 7;
	private static final float PAD_DEG = 2f;
	private static final int SECTOR     = 0xFF212121;
	private static final int SECTOR_ST  = 0xFF313131;
	private static final int LABEL      = 0xFF888888;
	private static final int LABEL_HI   = 0xFF888888;
	private static final int PRIMARY    = 0xFFDB0202;
	private static final int ICON_COL   = 0xFF888888;
	private static final int CENTER_TX  = 0xFFFFFFFF;

	private static final Map<String,String> ICON_PATHS = new HashMap<>();
	static {
		ICON_PATHS.put("car", "M4 15l1.2-4.2c.3-1 1.2-1.8 2.3-1.8h9c1.1 0 2 .8 2.3 1.8L20 15M4 15h16M4 15v3h2.4v-1.6h11.2V18H20v-3M7.4 12.6h.01M16.6 12.6h.01");
		ICON_PATHS.put("door","M6 3h9a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6zM17 8l4 2v4l-4 2M13.4 12h.01");
		ICON_PATHS.put("lock","M7 11V8a5 5 0 0 1 10 0v3M6 11h12v9H6zM12 15v2");
		ICON_PATHS.put("light","M13 5v14c-5 0-8-3-8-7s3-7 8-7zM16 6h5M16 10h5M16 14h5M16 18h5");
		ICON_PATHS.put("bandana","M4 8l8 2 8-2v5l-8 7-8-7zM4 9L2 6M20 9l2-3M8 13l4 1 4-1");
		ICON_PATHS.put("trunk","M4 10h16v8H4zM4 10l2-4h12l2 4M9 14h6");
		ICON_PATHS.put("engine","M5 8h6l2 2h6v8h-3l-2 2H8l-2-2H4v-6zM9 4v4");
		ICON_PATHS.put("doc", "M7 3h7l4 4v14H7zM14 3v4h4M9.5 12h5M9.5 15.5h5");
		ICON_PATHS.put("phone","M8 2h8a1.5 1.5 0 0 1 1.5 1.5v17A1.5 1.5 0 0 1 16 22H8a1.5 1.5 0 0 1-1.5-1.5v-17A1.5 1.5 0 0 1 8 2zM10.7 18.7h2.6");
		ICON_PATHS.put("anim",  "M12 4a2 2 0 1 0 .01 0zM12 8v5M12 10l-3.6 2.6M12 10l3.7 2.4M12 13l-2.4 6M12 13l2.5 6");
		ICON_PATHS.put("job",   "M4 8h16v11H4zM9 8V6a2 2 0 0 1 2-2h2a2 2 0 0 1 2 2v2M4 12.5h16");
		ICON_PATHS.put("gear",  "M12 9.5a2.5 2.5 0 1 0 .01 0zM12 3v2.4M12 18.6V21M4.2 7.5l2 1.2M17.8 15.3l2 1.2M4.2 16.5l2-1.2M17.8 8.7l2-1.2");
		ICON_PATHS.put("help",  "M9.5 9a2.6 2.6 0 0 1 5 .9c0 1.7-2.4 2.1-2.4 3.6M12 17h.01");
		ICON_PATHS.put("hand",  "M8 12V6.5a1.4 1.4 0 0 1 2.8 0V11M10.8 11V5a1.4 1.4 0 0 1 2.8 0v6M13.6 11V6.4a1.4 1.4 0 0 1 2.8 0V13c0 3.5-2 6-5.2 6-2.6 0-3.8-1.4-5.6-4.6-.5-.8-.3-1.7.5-2.1.7-.4 1.5-.1 2 .6l.5.7");
		ICON_PATHS.put("sit",   "M7 4a2 2 0 1 0 .01 0zM7 8v6h7l3 6M7 14l-2 6M7 10h6");
		ICON_PATHS.put("lay",   "M3 17h18M5 13a2 2 0 1 0 .01 0zM9 15h11v-2a2 2 0 0 0-2-2h-9z");
		ICON_PATHS.put("point", "M4 12h11M12 5l7 7-7 7");
		ICON_PATHS.put("x",     "M8 8l8 8M16 8l-8 8");
		ICON_PATHS.put("back",  "M14 6l-6 6 6 6");
		ICON_PATHS.put("more",  "M6 12h.01M12 12h.01M18 12h.01");
		ICON_PATHS.put("bag",   "M7 8V6a5 5 0 0 1 10 0v2M5 8h14l-1 12H6zM9.5 12h5");
		ICON_PATHS.put("give",  "M12 3v10M8 9l4 4 4-4M5 17h14v3H5z");
		ICON_PATHS.put("drop",  "M12 21s-6-5.2-6-9.5A6 6 0 0 1 12 5a6 6 0 0 1 6 6.5c0 4.3-6 9.5-6 9.5zM12 9v4");
		ICON_PATHS.put("search","M10.5 4a6.5 6.5 0 1 0 .01 0zM15.2 15.2L21 21");
		ICON_PATHS.put("win",   "M4 10h16v8H4zM4 10l2-4h12l2 4M8 13.5h3");
		ICON_PATHS.put("chair", "M8 4v8M8 8h8V4M8 12h8l2 8M8 12l-2 8");
		ICON_PATHS.put("key",   "M14 10a4 4 0 1 0-3.5 3.96L12 15.5V18l2 2 2-2-1.5-1.5L16 15l-1.6-1.6A4 4 0 0 0 14 10zM14.5 9.5h.01");
		ICON_PATHS.put("org",   "M4 21V7l6-3 6 3v14M9 21v-4h2v4M4 11h.01M8 11h.01M12 11h.01M8 15h.01M12 15h.01M16 11h4v10");
		ICON_PATHS.put("mission","M9 5h6M9 5a2 2 0 0 0-2 2v0M15 5a2 2 0 0 1 2 2M7 7H5v14h14V7h-2M9 12l2 2 4-4");
		ICON_PATHS.put("shop",  "M6 6h15l-1.5 9h-12zM6 6L5 3H3M9 20h.01M18 20h.01");
		ICON_PATHS.put("star",  "M12 3l2.9 5.9 6.5.9-4.7 4.6 1.1 6.5L12 18l-5.8 3 1.1-6.5L2.6 9.8l6.5-.9z");
		ICON_PATHS.put("user",  "M12 12a4 4 0 1 0 .01 0zM5 20a7 7 0 0 1 14 0");
		ICON_PATHS.put("report","M12 3a7 7 0 0 1 7 7c0 5 3 6 3 6H2s3-1 3-6a7 7 0 0 1 7-7zM10 20a2 2 0 0 0 4 0");
		ICON_PATHS.put("radio", "M5 9h14v10H5zM8 13a3 3 0 1 0 .01 0zM16 6l-8 3M15.5 13h.01");
		ICON_PATHS.put("smile", "M12 3a9 9 0 1 0 .01 0zM9 10h.01M15 10h.01M8.5 14a4 4 0 0 0 7 0");
		ICON_PATHS.put("act",   "M12 3a9 9 0 1 0 .01 0zM12 8v.01M11 12h1v4h1");
		ICON_PATHS.put("id",    "M4 5h16v14H4zM8 10a2 2 0 1 0 .01 0zM6 16a3 3 0 0 1 6 0M15 9h3M15 12h3M15 15h2");
		ICON_PATHS.put("phone", "M7 3h10v18H7zM10 6h4M11 18h2");
		ICON_PATHS.put("bag",   "M6 3H8V1H10V3H14V1H16V3H18Q20 3 20 5V21Q20 23 18 23H6Q4 23 4 21V5Q4 3 6 3Z M7 13V16H17V13Z");
		ICON_PATHS.put("user",  "M12 2A4 4 0 1 1 12 10A4 4 0 1 1 12 2Z M3 22V20Q3 13 12 13Q21 13 21 20V22Z");
		ICON_PATHS.put("shop",  "M1 2H5L6 5H23L20 15H8L4 5H1Z M10 18A2 2 0 1 1 10 22A2 2 0 1 1 10 18Z M19 18A2 2 0 1 1 19 22A2 2 0 1 1 19 18Z");
		ICON_PATHS.put("mission","M4 2H6V22H4Z M8 3H20L17 7L20 11H8Z M2 22H9V24H2Z");
		ICON_PATHS.put("help",  "M12 1A11 11 0 1 1 12 23A11 11 0 1 1 12 1Z M8 8H10Q10 5 13 5Q16 5 16 8Q16 10 14 12L13 14H11V12Q11 11 13 9Q15 7 13 7Q11 6 10 8Z M11 17H14V20H11Z");
		ICON_PATHS.put("report","M12 1A11 11 0 1 1 12 23A11 11 0 1 1 12 1Z M8 8H10Q10 5 13 5Q16 5 16 8Q16 10 14 12L13 14H11V12Q11 11 13 9Q15 7 13 7Q11 6 10 8Z M11 17H14V20H11Z");
	}

	// cache por ícone pra não alocar SvgIconDrawable a cada frame
	private static final Map<String,SvgIconDrawable> sIconCache = new HashMap<>();

	/**
	 * Static menu trees keyed by root name for open(). "menu" is never shown as stored; it always
	 * goes through mainMenu first. Commands starting with "__" are handled in doAction, and others
	 * such as "/radio" go out as chat commands.
	 */
	private static final java.util.Map<String, Item> MENUS = new java.util.HashMap<>();
	static {
		MENUS.put("menu", sub("Menu", null,
				leaf("Org/Fam", "org", "__service:70"),
				leaf("Inventário", "bag", "__inventory__"),
				leaf("Missões", "mission", "__service:50"),
				sub("Jogador", "user",
					leaf("Identidade", "id", "__identity__"),
					leaf("Baile", "music", "__baile__"),
					leaf("Informações", "user", "__f1:0"),
					leaf("Reportar", "report",  "__f1:20"),
					leaf("Ajuda",      "help", "__f1:27")),
				sub("Mais", "more",
					sub("Anims", "anim",
						leaf("Todas", "anim", "__animations__"),
						leaf("Minha roda", "star", "__anim_radial__"),
						leaf("Favoritas", "star", "__anim_favorites_radial__"),
						leaf("Parar", "x", "__animation:-1")),
					leaf("Veículo", "car", "__vehicle_controls__"),
					leaf("Acessórios", "id", "__accessories__"))));

		MENUS.put("roda", sub("Ações", null,
				leaf("Atividade", "act",    "/atividade"),
				leaf("Animações", "smile",  "__animations__"),
				sub("Identidade", "id",
					leaf("Identidade",   "doc", "__identity__"),
					leaf("Licença",      "doc", "/cnh"),
					leaf("Porte de arma","doc", "/porte")),
				leaf("Celular",   "phone", "__phone__"),
				leaf("Rádio",     "radio", "/radio")));
	}

	/**
	 * A leaf has a command and no children, and a sub has children and no command; act() tells
	 * them apart by checking whether children is null. Both mark the title as a system caption, so
	 * displayTitle routes it through HypeLot2Captions.
	 */
	private static Item leaf(String title, String icon, String cmd) { return new Item(title, icon, cmd, true); }
	private static Item sub (String title, String icon, Item... kids) {
		List<Item> list = new ArrayList<>(); for (Item it : kids) list.add(it);
		return new Item(title, icon, list, true);
	}
	static SvgIconDrawable icon(String key) {
		SvgIconDrawable d = sIconCache.get(key);
		if (d == null) {
			String p = ICON_PATHS.get(key);
			if (p == null) p = ICON_PATHS.get("gear");
			boolean filled = "|help|report|bag|user|shop|mission|star|".contains("|" + key + "|");
			d = new SvgIconDrawable(p, ICON_COL, 24f, filled ? 0f : 1.7f, filled);
			sIconCache.put(key, d);
		}
		return d;
	}

	/**
	 * Set on the calling thread before the UI-thread animation runs, so callers see the new state
	 * at once.
	 */
	public static boolean isOpen = false;

	/**
	 * The path from the opened root to the submenu on screen. Only the last entry's children are
	 * drawn, and page indexes into those children.
	 */
	private static final List<Item> stack = new ArrayList<>();
	private static int page = 0;
	/**
	 * Nonzero only while the wheel shows the vehicle-control menu for that vehicle id. It makes
	 * hub taps close the whole wheel, and it lets vehicle commands keep the wheel open and refresh
	 * it.
	 */
	private static int vehicleControlVehicle = 0;
	/**
	 * Uptime of the outstanding state request, or 0 when there is none. openVehicleControls
	 * consumes it, so each request opens or refreshes the wheel at most once.
	 */
	private static long vehicleRequestedAt = 0L;
	private static boolean vehicleRequestRequiresInside = false;
	/**
	 * Incremented for each admin request sent through ServicesBridge, restarting at 1 if the
	 * increment overflows to zero or below.
	 */
	private static int fuelAdminToken = 1;

	private HypeRadialMenu() {}

	public static void init(Activity act) {
		// The first call for an activity builds the overlay and attaches it to it, and later calls
		// for the same activity return at once.
		if (root != null && activity == act) return;
		activity = act;

		root = new FrameLayout(act);
		root.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The root starts GONE and, being clickable, consumes touches that reach it while shown.
		root.setClickable(true); root.setFocusable(true); root.setVisibility(View.GONE);

		// Children are stacked in add order, so the radial view draws, and receives touches, above
		// the scrim and the backdrop.
		backdrop = new HypeRadialBackdrop(act);
		root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

		scrimView = new ScrimView(act);
		root.addView(scrimView, new FrameLayout.LayoutParams(-1, -1));

		radialView = new RadialView(act);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		root.addView(radialView, lp);

		act.addContentView(root, root.getLayoutParams());
	}

	public static void open(String rootName) {
		// Calls made before init, and unknown root names, are ignored.
		if (root == null || activity == null) return;
		Item def = "menu".equals(rootName) ? mainMenu() : MENUS.get(rootName);
		if (def == null) return;
		openCustom(def);
	}

	public static void openCustom(Item item) {
		// Refuses to open while a HypeRequests prompt is showing. Callers such as
		// openVehicleControls check isOpen afterwards to learn whether the wheel opened.
		if (HypeRequests.isShowing()) return;
		if (root == null || activity == null) return;
		// Any new menu drops vehicle-control mode; openVehicleControls sets it again after this
		// returns.
		vehicleControlVehicle = 0;
		stack.clear(); stack.add(item); page = 0; isOpen = true;
		HypeUiAudio.open(activity);
		HypeKeyboardControls.reset();
		try { BigMapBridge.nativeSetRadialOpen(true); } catch (Throwable ignored) {}
		activity.runOnUiThread(() -> {
			// Pending animations and the close end-action are cleared first. Otherwise a close
			// animation still running would later hide the root that was just shown.
			radialView.animate().cancel(); radialView.animate().withEndAction(null); scrimView.animate().cancel();
			root.setVisibility(View.VISIBLE); backdrop.close(); backdrop.setVisibility(View.GONE); radialView.requestFocus(); radialView.invalidate();
			scrimView.setAlpha(0f); scrimView.animate().alpha(1f).setDuration(120).start();
			// The wheel starts shrunk to 0.66, tilted -10 degrees and transparent, then grows into
			// place over 120 ms.
			radialView.setScaleX(0.66f); radialView.setScaleY(0.66f); radialView.setRotation(-10f); radialView.setAlpha(0f);
			radialView.animate().scaleX(1f).scaleY(1f).rotation(0f).alpha(1f).setDuration(120).start();
		});
	}

	public static void openInteraction(int kind, int id) {
		// Ignored while a wheel is open or for ids of zero or less. Each leaf encodes
		// "__interact:<id>:<action>", which doAction splits and forwards to
		// nativeInteractionAction; for example, id 42 and "Carona" give "__interact:42:2". Kind 2
		// builds the vehicle set, kind 1 the player set, and any other kind opens nothing.
		if (isOpen || id <= 0) return;
		String p = "__interact:" + id + ":";
		if (kind == 2) openCustom(sub("Veículo", null,
			leaf("Entrar", "door", p + "1"),
			leaf("Carona", "chair", p + "2"),
			leaf("Retirar detidos", "x", p + "3"),
			leaf("Consultar placa", "id", p + "4"),
			leaf("Apreender", "car", p + "5"),
			leaf("Checar porta-malas", "car", p + "6"),
			leaf("Desmarcar", "x", p + "0")));
		else if (kind == 1) openCustom(sub("Jogador", null,
			leaf("Mostrar identidade", "id", p + "3"),
			leaf("Beijar", "heart", p + "4"),
			leaf("Beijar (2)", "heart", p + "5"),
			leaf("Imitar Dança", "smile", p + "17"),
			leaf("Fazer troca", "shop", p + "7"),
			leaf("Desmarcar", "x", p + "0")));
	}

	public static void close() {
		if (root == null || activity == null) return;
		// The close sound plays only if a wheel was open. The rest always runs, so a repeated call
		// only replays the fade.
		if (isOpen) HypeUiAudio.close(activity);
		isOpen = false;
		vehicleControlVehicle = 0;
		HypeAnimationsMenu.onRadialClosed();
		try { BigMapBridge.nativeSetRadialOpen(false); } catch (Throwable ignored) {}
		activity.runOnUiThread(() -> {
			backdrop.close();
			scrimView.animate().alpha(0f).setDuration(90).start();
			// The root is hidden only when the 90 ms shrink finishes; openCustom clears this end
			// action if the wheel reopens in the meantime.
			radialView.animate()
					.scaleX(0.8f).scaleY(0.8f).alpha(0f)
					.setDuration(90).withEndAction(() -> root.setVisibility(View.GONE)).start();
		});
	}

	/** Pedido vindo do botão do veículo: a resposta só abre a roda se ainda for possível. */
	public static void requestVehicleControlsFromVehicle() {
		if (!HypeVehicleRadialButton.canOpenNow()) return;
		requestVehicleControls();
		// The flag is set after the call because requestVehicleControls clears it first. When the
		// reply comes, it is dropped if the vehicle button can no longer open.
		vehicleRequestRequiresInside = true;
	}

	/** Pede ao nativo o estado do veículo; a resposta chega por openVehicleControls. */
	public static void requestVehicleControls() {
		vehicleRequestRequiresInside = false;
		// Closes any current wheel, stamps the request time, then sends the zero-argument control
		// call; the reply arrives through openVehicleControls.
		close();
		vehicleRequestedAt = SystemClock.uptimeMillis();
		BigMapBridge.nativeVehicleControl(0, 0, 0);
	}

	private static Item vehicleAction(int vehicle, int flags, int bit, String onTitle, String offTitle, String icon) {
		// Bit n of flags is mask 1 << (n-1). With flags 5 (binary 101), bit 1 is active, giving
		// "Desligar motor" with command "__vehicle:V:1:0", and bit 2 is inactive, giving "Acender
		// faróis" with "__vehicle:V:2:1".
		boolean active = (flags & (1 << (bit - 1))) != 0;
		return leaf(active ? offTitle : onTitle, icon, "__vehicle:" + vehicle + ":" + bit + ":" + (active ? 0 : 1));
	}

	private static Item vehicleDoor(int vehicle, int bit, String label) {
		// Doors get fixed open and close leaves on bits 6 to 9 instead of a toggle, so their state
		// in flags is never read.
		return sub(label, "door",
				leaf("Abrir", "door", "__vehicle:" + vehicle + ":" + bit + ":1"),
				leaf("Fechar", "door", "__vehicle:" + vehicle + ":" + bit + ":0"));
	}

	/**
	 * Rebuilt from scratch on every state reply, so titles always match the latest flags.
	 */
	static Item vehicleControlsMenu(int vehicle, int flags) {
		return sub("Veículo", null,
				vehicleAction(vehicle, flags, 1, "Ligar motor", "Desligar motor", "engine"),
				vehicleAction(vehicle, flags, 2, "Acender faróis", "Apagar faróis", "light"),
				vehicleAction(vehicle, flags, 3, "Trancar", "Destrancar", "lock"),
				sub("Portas", "door",
						vehicleDoor(vehicle, 6, "Motorista"),
						vehicleDoor(vehicle, 7, "Passageiro"),
						vehicleDoor(vehicle, 8, "Traseira esq."),
						vehicleDoor(vehicle, 9, "Traseira dir.")),
				vehicleAction(vehicle, flags, 4, "Abrir capô", "Fechar capô", "engine"),
				vehicleAction(vehicle, flags, 5, "Abrir porta-malas", "Fechar porta-malas", "trunk"));
	}

	public static void openVehicleControls(int vehicle, int flags) {
		// A request made from the vehicle button is dropped if the button can no longer open when
		// the reply arrives, and the pending request is cleared with it.
		if (vehicleRequestRequiresInside && !HypeVehicleRadialButton.canOpenNow()) {
			vehicleRequestedAt = 0L;
			vehicleRequestRequiresInside = false;
			return;
		}
		vehicleRequestRequiresInside = false;
		// Replies with no outstanding request, or arriving more than 3000 ms after it, are
		// dropped. A request at 10000 ms answered at 13500 ms is ignored.
		if (vehicleRequestedAt == 0L || SystemClock.uptimeMillis() - vehicleRequestedAt > 3000L) return;
		vehicleRequestedAt = 0L;
		// If the same vehicle's wheel is already up, only the root is replaced, so the user stays
		// in any open submenu. A reply while some other wheel is open is ignored.
		if (isOpen && vehicleControlVehicle == vehicle && !stack.isEmpty()) {
			stack.set(0, vehicleControlsMenu(vehicle, flags));
			radialView.invalidate();
		} else if (!isOpen) {
			openCustom(vehicleControlsMenu(vehicle, flags));
			// vehicleControlVehicle is set only if openCustom actually opened the wheel, since
			// openCustom can refuse.
			if (isOpen) vehicleControlVehicle = vehicle;
		}
	}

	private static void doAction(Item it) {
		HypeUiAudio.click(activity);
		// Animation shortcuts are handled before anything else and leave the wheel open.
		// "__animation:" reads the number after its 12-character prefix, so "__animation:-1" plays
		// index -1.
		if ("__anim_radial__".equals(it.cmd) || "__anim_favorites_radial__".equals(it.cmd)) { HypeAnimationShortcuts.openRadial(activity, "__anim_favorites_radial__".equals(it.cmd)); return; }
		if ("__animations__".equals(it.cmd) || "__anim_favorites__".equals(it.cmd)) { close(); HypeAnimationsMenu.show(activity, "__anim_favorites__".equals(it.cmd)); return; }
		if (it.cmd != null && it.cmd.startsWith("__animation:")) { HypeAnimationShortcuts.playIndex(activity, Integer.parseInt(it.cmd.substring(12))); return; }
		// A null command can only come from an item with children, which act() never passes here.
		if (it.cmd == null) { close(); return; }   // sem comando: apenas fecha
		if (it.cmd.startsWith("__vehicle:")) {
			String[] a = it.cmd.substring(10).split(":");
			// While the wheel is open for this vehicle, the control is sent without closing the
			// wheel.
			if (a.length == 3 && isOpen && vehicleControlVehicle == Integer.parseInt(a[0])) {
				BigMapBridge.nativeVehicleControl(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
				// 350 ms later, if the same vehicle wheel is still up, the state is requested
				// again so the reply rebuilds the titles through openVehicleControls.
				radialView.postDelayed(() -> {
					if (isOpen && vehicleControlVehicle == Integer.parseInt(a[0])) {
						vehicleRequestedAt = SystemClock.uptimeMillis();
						BigMapBridge.nativeVehicleControl(0, 0, 0);
					}
				}, 350L);
				return;
			}
		}
		// Every remaining command closes the wheel first and then dispatches; the first match
		// returns.
		close();
		if ("__identity__".equals(it.cmd)) { HypeIdentity.request(activity); return; }
		if (it.cmd.startsWith("__f1:")) { HypeServices.openF1(activity, Integer.parseInt(it.cmd.substring(5))); return; }
		if ("__shop__".equals(it.cmd)) { HypeShop.request(activity); return; }
		if ("__food__".equals(it.cmd)) { HypeShop.requestFood(activity); return; }
				if ("__oculos__".equals(it.cmd)) { HypeGlasses1209.toggle(); return; }
				if ("__bandana__".equals(it.cmd)) { HypeAppearanceV2.toggleBandana(); return; }
		// The suffix is passed as a number, so "__service:70" calls request with 70.
		if (it.cmd.startsWith("__service:")) { HypeServices.request(activity, Integer.parseInt(it.cmd.substring(10))); return; }
		if ("__vehicle_controls__".equals(it.cmd)) { requestVehicleControls(); return; }
		// Reached only when no wheel is open for that vehicle: the control is sent once, with no
		// refresh.
		if (it.cmd.startsWith("__vehicle:")) {
			String[] a = it.cmd.substring(10).split(":");
			if (a.length == 3) BigMapBridge.nativeVehicleControl(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			return;
		}
		if (it.cmd.startsWith("__interact:")) {
			String[] a = it.cmd.substring(11).split(":");
			if (a.length == 2) BigMapBridge.nativeInteractionAction(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
			return;
		}
		if ("__fuel__".equals(it.cmd)) { HypeFuel.request(activity); return; }
		// The token is bumped before each send; if it overflows to a negative value it restarts at
		// 1.
		if ("__fuel_admin__".equals(it.cmd)) { if (++fuelAdminToken <= 0) fuelAdminToken = 1; ServicesBridge.send(140, fuelAdminToken, 1, 0, 0, ""); return; }
		if ("__hotdog_admin__".equals(it.cmd)) { if (++fuelAdminToken <= 0) fuelAdminToken = 1; ServicesBridge.send(142, fuelAdminToken, 1, 0, 0, ""); return; }
		if ("__miner_admin__".equals(it.cmd)) { HypeMinerAdmin.request(); return; }
		if ("__burger_admin__".equals(it.cmd)) { HypeBurgerAdmin.request(); return; }
		if ("__garage_admin__".equals(it.cmd)) { HypeGarageAdmin.request(); return; }
		if ("__hudedit__".equals(it.cmd)) { try { HypeHudEditor.show(activity); } catch (Throwable ignored) {} return; }
		if ("__baile__".equals(it.cmd)) { try { HypeBaile.open(activity); } catch (Throwable ignored) {} return; }
		if ("__phone__".equals(it.cmd)) { try { HypePhone.open(activity); } catch (Throwable ignored) {} return; }
		if ("__trash430__".equals(it.cmd)) { try { InventoryBridge.nativeSendInventoryAction(26,"",0,0); } catch (Throwable ignored){} return; }
		if ("__inventory__".equals(it.cmd)) { try { InventoryBridge.nativeSendInventoryAction(0, "", 0, 0); } catch (Throwable ignored) {} return; }
		if ("__accessories__".equals(it.cmd)) { try { HypeAccPanel.request(); } catch (Throwable ignored) {} return; }
		if ("__tuning__".equals(it.cmd))   { try { HypeTuningOverlay.show(activity); } catch (Throwable ignored) {} return; }
		if ("__appearance__".equals(it.cmd)) { CharCreatorBridge.nativeCharRequestMenu(); return; }
		if ("__org_invite__".equals(it.cmd)) {
			// Blank input sends nothing; otherwise the trimmed text is appended to "/fconvidar ".
			HypeTextInput.INSTANCE.open(activity, HypeLot2Captions.radial(activity, "Convidar para a organização"), "", 24, false, text -> {
				String trimmed = text.trim(); if (!trimmed.isEmpty()) BigMapBridge.nativeSendChatCommand("/fconvidar " + trimmed); return Unit.INSTANCE;
			});
			return;
		}
		// "/fsair" is sent only from the modal's positive button; the negative button has no
		// action.
		if ("__org_leave__".equals(it.cmd)) {
			new HypeNuiModal.Builder(activity).setTitle(HypeLot2Captions.radial(activity,"Pedir demissão")).setMessage(HypeLot2Captions.radial(activity,"Você vai sair da sua organização. Confirmar?")).setPositiveButton(HypeLot2Captions.radial(activity,"Sair"), () -> { BigMapBridge.nativeSendChatCommand("/fsair"); return Unit.INSTANCE; }).setNegativeButton(HypeLot2Captions.radial(activity,"Cancelar"),null).show();
			return;
		}
		if ("__duty__".equals(it.cmd) || "__house__".equals(it.cmd) || "__farm__".equals(it.cmd)) { HypeContextMenus.INSTANCE.open(activity, it.cmd); return; }
		// Expects "__tp__x,y,z". A missing or unparsable coordinate throws, the exception is
		// swallowed and no teleport is sent.
		if (it.cmd.startsWith("__tp__")) {
			try { String[] a = it.cmd.substring(6).split(",");
			      BigMapBridge.nativeTeleport(Float.parseFloat(a[0].trim()), Float.parseFloat(a[1].trim()), Float.parseFloat(a[2].trim()));
			} catch (Throwable ignored) {}
			return;
		}
		// Any other command, such as "/radio" or "/cnh", is sent unchanged as a chat command.
		try { BigMapBridge.nativeSendChatCommand(it.cmd); } catch (Throwable ignored) {}
	}

	// ═════════════════════════════════  MODEL  ══════════════════════════════════
	public static final class Item {
		/**
		 * Exactly one of cmd and children is set, depending on the constructor used; the other
		 * stays null.
		 */
		final String title; final String icon; final String cmd; final List<Item> children;
		Item(String title, String icon, String cmd){this(title,icon,cmd,false);}
		final boolean systemCaption;
		Item(String title,String icon,String cmd,boolean systemCaption){this.title=title;this.icon=icon;this.cmd=cmd;children=null;this.systemCaption=systemCaption;}
		Item(String title,String icon,List<Item>children){this(title,icon,children,false);}
		Item(String title,String icon,List<Item>children,boolean systemCaption){this.title=title;this.icon=icon;cmd=null;this.children=children;this.systemCaption=systemCaption;}
		/**
		 * System captions go through HypeLot2Captions.radial; other titles are shown exactly as
		 * given.
		 */
		String displayTitle(Context context){
			return systemCaption?HypeLot2Captions.radial(context,title):title;
		}
	}

	/**
	 * Full-screen layer whose alpha openCustom and close fade in step with the wheel.
	 */
	private static final class ScrimView extends View {
		private final Paint p = new Paint();
		ScrimView(Activity a) { super(a); }
		@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);
			p.setColor(0x00000000);
		}
		@Override protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		}
	}

	/**
	 * Draws the ring for the top of the stack and maps input to slot indices, which act() turns
	 * into navigation or doAction calls.
	 */
	private static final class RadialView extends View {
		private final Paint pSector = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint pText   = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint pBadge  = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path  tmpPath = new Path();
		private final RectF ovalOut  = new RectF();
		private final RectF ovalIn   = new RectF();
		private int     pressedIndex = -2;   // -2 none, -1 centro, 0..N sector
		private final RectF safeArea = new RectF();

		RadialView(Activity a) {
			super(a);
			pSector.setStyle(Paint.Style.FILL);
			pStroke.setStyle(Paint.Style.STROKE);
			pText.setTextAlign(Paint.Align.CENTER);
			pText.setSubpixelText(true);
			pText.setTypeface(new Typeface.Builder(a.getAssets(),"fonts/hype_radial_maven_pro.ttf").setFontVariationSettings("'wght' 400").build());
			pBadge.setTextAlign(Paint.Align.CENTER);
			pBadge.setColor(PRIMARY);
			setFocusableInTouchMode(true);
		}

		// Raios em px; o desenho usa unidades em que o raio externo vale 55.
		private float rOut() { return Math.min(Math.min(safeArea.width(), safeArea.height()) * 0.40f, dp(260f)); }
		/**
		 * With rOut as 55 units, rIn is 18 units and rCtr is 14.5 units, the radius of the hub
		 * circle drawn in onDraw. For example, rOut of 432 px gives rIn of about 141 px and rCtr
		 * of about 114 px.
		 */
		private float rIn()  { return rOut() * 0.3272727f; }
		private float rCtr() { return rOut() * 0.26363635f; }

		private String fitLabel(String title, float maxWidth) {
			// Text that already fits is returned unchanged. Otherwise breakText counts how many
			// leading characters fit in maxWidth minus the ellipsis width, and trailing spaces are
			// trimmed before the ellipsis.
			if (pText.measureText(title) <= maxWidth) return title;
			String ellipsis = "…";
			float ellipsisWidth = pText.measureText(ellipsis);
			int n = pText.breakText(title, true, Math.max(0f, maxWidth - ellipsisWidth), null);
			return title.substring(0, n).trim() + ellipsis;
		}

		/** Labels longos quebram em duas linhas; só reticências quando nem uma linha cabe. */
		private String[] labelLines(String title, float maxWidth) {
			if (pText.measureText(title) <= maxWidth) return new String[]{ title };
			int split = -1;
			float best = Float.MAX_VALUE;
			// Tries every inner space and keeps the one whose wider half is narrowest, so the two
			// lines come out as balanced as possible. Leading and trailing spaces are never split
			// points, and each half is still ellipsized if it is too wide alone.
			for (int i = 1; i < title.length() - 1; i++) {
				if (title.charAt(i) != ' ') continue;
				float width = Math.max(pText.measureText(title, 0, i),
						pText.measureText(title, i + 1, title.length()));
				if (width < best) {
					best = width;
					split = i;
				}
			}
			if (split < 0) return new String[]{ fitLabel(title, maxWidth) };
			return new String[]{
				fitLabel(title.substring(0, split), maxWidth),
				fitLabel(title.substring(split + 1), maxWidth)
			};
		}

		private List<Item> currentSlots() {
			// Assumes the top of the stack has children. With 10 children, page 0 gives items 0 to
			// 6 plus "Mais…", and page 1 gives items 7 to 9 plus "Mais…".
			Item cur = stack.get(stack.size() - 1);
			List<Item> all = cur.children;
			List<Item> slice = new ArrayList<>();
			if (all.size() > 8) {
				int s = page * PAGE_SIZE;
				for (int i = s; i < Math.min(s + PAGE_SIZE, all.size()); i++) slice.add(all.get(i));
				slice.add(new Item("Mais…", "more", "__more__", true));
				return slice;
			}
			slice.addAll(all); return slice;
		}

		@Override protected void onDraw(Canvas canvas) {
			if (stack.isEmpty()) return;
			// The safe area is recomputed on every frame, so insets and rotation changes take
			// effect without a layout pass.
			updateSafeArea();
			final float cx = safeArea.centerX(), cy = safeArea.centerY();
			final float rOut = rOut();
			rIn();
			rCtr();
			if (rOut <= 0) return;

			// Breadcrumb acima do donut
			StringBuilder bread = new StringBuilder();
			// Titles along the stack are joined with " / ", for example "Menu / Mais / Anims".
			for (int i = 0; i < stack.size(); i++) {
				if (i > 0) bread.append("  /  ");
				bread.append(stack.get(i).displayTitle(getContext()));
			}
			Item topItem = stack.get(stack.size() - 1);
			// On paged levels the page is appended; 10 children on page 1 show "1/2".
			if (topItem.children.size() > 8) {
				int pages = (topItem.children.size() + PAGE_SIZE - 1) / PAGE_SIZE;
				bread.append("  ").append(page + 1).append("/").append(pages);
			}
			pText.setColor(0xFFFFFFFF);
			pText.setTextSize(Math.min(sp(16f), rOut * 0.115f));
			pText.setFakeBoldText(true);
			// The breadcrumb is drawn only inside submenus, never at the root.
			if (stack.size() > 1) {
				canvas.drawText(fitLabel(bread.toString(), safeArea.width() - dp(32f)), cx, cy - rOut - dp(8f), pText);
			}
			pText.setFakeBoldText(false);
			if (HypeAnimationsMenu.isShowing()) {
				pText.setTextSize(Math.min(sp(12f), rOut * 0.085f));
				canvas.drawText(fitLabel(HypeLot2Captions.radial(activity, "Segure uma animação para favoritar"), safeArea.width() - dp(32f)), cx, cy + rOut + dp(6f) - pText.ascent(), pText);
			}

			List<Item> items = currentSlots();
			HypeRadialReference189.Sector[] sectors = HypeRadialReference189.sectors(items.size());
			// Sector geometry from HypeRadialReference189 lives in a space where the outer radius
			// is 55, so the canvas is moved to the center and scaled by rOut/55.
			float s = rOut / 55f;
			int save = canvas.save();
			canvas.translate(cx,cy); canvas.scale(s,s);
			pStroke.setStrokeWidth(0.5f);
			for (int i = 0; i < items.size(); i++) {
				Item it = items.get(i); HypeRadialReference189.Sector sec = sectors[i];
				boolean hot = pressedIndex == i;
				pSector.setColor(SECTOR); canvas.drawPath(sec.path, pSector);
				pStroke.setColor(hot ? PRIMARY : SECTOR_ST); canvas.drawPath(sec.path, pStroke);
				HypeRadialReference189.drawIcon(canvas,pBadge,it.icon,hot?PRIMARY:ICON_COL,sec.x,sec.y-sec.scale*7f,sec.scale*10f);
				// Labels are drawn in pixel space by undoing the scale, so the text size in px is
				// sec.scale*4*s.
				int saveText=canvas.save(); canvas.scale(1f/s,1f/s); pText.setColor(LABEL); pText.setFakeBoldText(false); pText.setTextSize(sec.scale*4f*s);
				// Label width is about 88% of the chord between neighbouring sector centers,
				// capped at 38 units. With 6 items, sin(π/6)*73*0.88 ≈ 32.1 units; with 3 items
				// the chord gives about 55.6, so the cap of 38 applies.
				float span=Math.min(38f,(float)Math.sin(Math.PI/Math.max(3,items.size()))*73f*0.88f)*s; String[] lines=labelLines(it.displayTitle(getContext()),span);
				// Line spacing is at least the font spacing, so two-line labels never overlap.
				float gap=Math.max(sec.scale*4.3f*s,pText.getFontSpacing());for(int line=0;line<lines.length;line++)canvas.drawText(lines[line],sec.x*s,(sec.y+sec.scale*8f)*s+line*gap,pText);
				canvas.restoreToCount(saveText);
			}
			boolean centerHot = pressedIndex == -1;
			// The hub is painted with the same 14.5-unit radius that hitTest treats as the center.
			pSector.setColor(centerHot ? 0xE6DB0202 : SECTOR); canvas.drawCircle(0,0,14.5f,pSector);
			// At the root the hub shows a close icon; deeper in, it shows a back arrow.
			HypeRadialReference189.drawIcon(canvas,pBadge,stack.size()==1?"x":"back",CENTER_TX,0,0,10f);
			canvas.restoreToCount(save);
		}

		// Hit-test: -1 no centro, índice do setor no anel, -2 fora.
		private int hitTest(float tx, float ty) {
			// Distances are measured from the safe-area center in pixels, and the matching sector
			// is found in the 55-unit space.
			if (stack.isEmpty()) return -2;
			updateSafeArea();
			float cx = safeArea.centerX(), cy = safeArea.centerY();
			float dx = tx - cx, dy = ty - cy, d = (float) Math.hypot(dx, dy);
			if (d <= rCtr()) return -1;              // HUB
			// A touch between the hub and the ring's inner edge counts as outside.
			if (d <  rIn() || d > rOut()) return -2;  // buraco interno ou fora do anel

			float s = rOut() / 55.0f;
			HypeRadialReference189.Sector[] sectors = HypeRadialReference189.sectors(currentSlots().size());
			for (int i = 0; i < sectors.length; i++) {
				// Touch offsets are divided by the same scale onDraw uses, so hits match the drawn
				// paths.
				if (sectors[i].contains(dx / s, dy / s)) return i;
			}
			return -2;
		}

		@Override public boolean onHoverEvent(MotionEvent e) {
			// Hover highlights the sector under the pointer; leaving the view clears the
			// highlight.
			pressedIndex = e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? -2 : hitTest(e.getX(), e.getY());
			invalidate(); return true;
		}

		@Override public boolean onGenericMotionEvent(MotionEvent e) {
			if (e.getActionMasked() != MotionEvent.ACTION_SCROLL || stack.isEmpty()) return super.onGenericMotionEvent(e);
			int n = currentSlots().size(); if (n == 0) return true;
			// Só o sinal do scroll conta: avança ou recua um setor por evento.
			int d = e.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ? 1 : -1;
			pressedIndex = (Math.max(0, pressedIndex) + d + n) % n; invalidate(); return true;
		}

		@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Repeats are swallowed, so holding a key acts only once.
			if (event.getRepeatCount() > 0) return true;
			// Esc/Backspace/Voltar sobem um nível; na raiz fecham a roda.
			if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) { act(-1); return true; }
			// Keys 1 to 9 pick slots 0 to 8; act ignores numbers past the last slot.
			if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) { act(keyCode - KeyEvent.KEYCODE_1); return true; }
			// Enter with nothing selected passes -2, which act only redraws.
			if (keyCode == KeyEvent.KEYCODE_ENTER) { act(pressedIndex); return true; }
			return super.onKeyDown(keyCode, event);
		}

		@Override public boolean onTouchEvent(MotionEvent e) {
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pressedIndex = hitTest(e.getX(), e.getY());
					invalidate(); return true;
				case MotionEvent.ACTION_MOVE: {
					int idx = hitTest(e.getX(), e.getY());
					// MOVE keeps pressedIndex on the target under the finger, so on release the
					// target under the finger normally activates.
					if (idx != pressedIndex) { pressedIndex = idx; invalidate(); }
					return true;
				}
				case MotionEvent.ACTION_UP: {
					int idx = hitTest(e.getX(), e.getY());
					int pressed = pressedIndex; pressedIndex = -2;
					// A hold of 500 ms or more on an animation leaf with index 0 or above toggles
					// it as a favourite instead of playing it. A long press on any other slot acts
					// as a normal tap.
					if (idx == pressed && e.getEventTime() - e.getDownTime() >= 500L && idx >= 0) {
						List<Item> slots = currentSlots();
						Item item = idx < slots.size() ? slots.get(idx) : null;
						if (item != null && item.cmd != null && item.cmd.startsWith("__animation:")) {
							int animationIndex = Integer.parseInt(item.cmd.substring(12));
							if (animationIndex >= 0) HypeAnimationsMenu.toggleFavorite(activity, animationIndex);
							else act(idx);
						} else act(idx);
						invalidate();
						return true;
					}
					// Releasing over a different target than the last tracked one only clears the
					// highlight.
					if (idx == pressed) act(idx); else invalidate();
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
					pressedIndex = -2; invalidate(); return true;
				default: return true;
			}
		}

		private void act(int idx) {
			if (idx == -1) {   // HUB: volta um nível ou fecha
				// In vehicle-control mode the hub closes the whole wheel even inside a submenu;
				// elsewhere it pops one level and resets the page.
				if (vehicleControlVehicle != 0 || stack.size() == 1) close();
				else { stack.remove(stack.size() - 1); page = 0; animSwap(); }
				return;
			}
			if (idx < 0) { invalidate(); return; }
			List<Item> slots = currentSlots();
			if (idx >= slots.size()) { invalidate(); return; }
			Item item = slots.get(idx);
			if ("__more__".equals(item.cmd)) {
				Item cur = stack.get(stack.size() - 1);
				// Pages wrap around. With 10 children there are ceil(10/7) = 2 pages, so "Mais…"
				// goes 0 → 1 → 0.
				int pages = (int) Math.ceil(cur.children.size() / (float)PAGE_SIZE);
				page = (page + 1) % pages;
				animSwap();
				return;
			}
			// A sub is pushed and shown from its first page; a leaf is dispatched.
			if (item.children != null) { stack.add(item); page = 0; animSwap(); }
			else { doAction(item); }
		}

		private void animSwap() {
			// Each level or page change snaps to a smaller, tilted, faded pose and animates back
			// over 100 ms.
			setScaleX(0.82f); setScaleY(0.82f); setRotation(-6f); setAlpha(0.4f); invalidate();
			animate().scaleX(1f).scaleY(1f).rotation(0f).alpha(1f).setDuration(100).start();
		}

		/**
		 * dp scales by screen density; sp also includes the user's font scale.
		 */
		private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
		private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }

		private void updateSafeArea() {
			// The safe area is the padded bounds shrunk by system window insets and by display
			// cutout insets, whichever cuts deeper on each side.
			float left = getPaddingLeft(), top = getPaddingTop(), right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
			WindowInsets insets = getRootWindowInsets();
			if (insets != null) {
				left = Math.max(left, insets.getSystemWindowInsetLeft());
				top = Math.max(top, insets.getSystemWindowInsetTop());
				right = Math.min(right, getWidth() - insets.getSystemWindowInsetRight());
				bottom = Math.min(bottom, getHeight() - insets.getSystemWindowInsetBottom());
				if (insets.getDisplayCutout() != null) {
					left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
					top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
					right = Math.min(right, getWidth() - insets.getDisplayCutout().getSafeInsetRight());
					bottom = Math.min(bottom, getHeight() - insets.getDisplayCutout().getSafeInsetBottom());
				}
			}
			// Right and bottom are clamped to at least left and top, so width and height are never
			// negative and rOut() is never negative.
			safeArea.set(left, top, Math.max(left, right), Math.max(top, bottom));
		}
	}
}
