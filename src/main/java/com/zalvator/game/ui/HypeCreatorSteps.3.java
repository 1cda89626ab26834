/*
 * Builds the character creator screen over the root FrameLayout. It adds a shaded left panel whose
 * scrolling body holds the editor pages, a five-step rail on the right, and a footer with back and
 * continue buttons, plus undo when a preview bridge exists. buildFaceParts regroups page 1's loose
 * headings and sliders into named parts, and buildCreatePartChips turns those parts into a chip
 * strip. buildCreateProfilePicker moves page 0's two-option gender picker into a host driven by
 * two large buttons. The tone and variation rows are added to carousel. Shared state is the
 * current step, the pages array, the parallel parts and partNames lists, and the tone sample map.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Builds the creator panel, its step rail and footer, the face part chips, the gender buttons and the tone and variation pickers.
final class HypeCreatorSteps {

	/**
	 * Index of the final step; at this step the continue button clicks the apply button instead of
	 * advancing.
	 */
	static final int LAST = HypeCreatorSteps.STEP_PAGE.length - 1;

	/**
	 * Display order of tone ids in the tone row; the row labels follow this order, not the ids.
	 */
	private static final int[] TONE_ORDER = {1, 5, 2, 3, 4, 6, 7, 10, 8, 9, 11};

	/**
	 * Panel width in pixels, converted from 416dp in buildCreatePanel.
	 */
	private int PANEL_W;

	private Button applyButton;

	private TextView back;

	private LinearLayout body;

	private LinearLayout carousel;

	/**
	 * While true, the continue and gender button handlers ignore clicks.
	 */
	private boolean createDetached;

	private boolean createDnaUserAction;

	private TextView createFemale;

	private LinearLayout createGenderHost;

	private View createGenderPicker;

	private TextView createMale;

	private HorizontalScrollView createPartsScroll;

	private LinearLayout createPartsStrip;

	private TextView createRotateHint;

	private LinearLayout createToneHost;

	private LinearLayout createVariationGrid;

	private LinearLayout dotsRow;

	private LinearLayout footer;

	private LinearLayout metaRow;

	private TextView next;

	/**
	 * Uptime in milliseconds of the latest gender button click, stored with padrao1203Target.
	 */
	private long padrao1203Since;

	private LinearLayout partBar;

	private TextView partCount;

	private TextView partName;

	private LinearLayout review;

	private FrameLayout root;

	private ScrollView scroll;

	private TextView stepCount;

	private TextView stepHint;

	private TextView stepTitle;

	private LinearLayout tabsRow;

	private HorizontalScrollView toneScroll;

	private TextView variationLabel;

	/**
	 * Rail items in step order, so an item's position is the step index it passes to showStep.
	 */
	private final List<TextView> createRail = new ArrayList<>();

	/**
	 * Parallel to partNames: chip i calls showPart(i).
	 */
	private final List<TextView> createPartChips = new ArrayList<>();

	/**
	 * Editor pages by page number; page 0 must hold the gender label and page 1 the face sliders.
	 */
	private final LinearLayout[] pages = new LinearLayout[9];

	/**
	 * Current step; back and continue move it by one.
	 */
	private int step;

	/**
	 * Filled by buildFaceParts together with partNames, one name per part at the same index.
	 */
	private final List<LinearLayout> parts;

	private final List<String> partNames;

	private final Map<View, Boolean> converted;

	/**
	 * Tone id to its sample view, kept so samples can be repainted when the selected tone changes.
	 */
	private final Map<Integer, View> createToneSamples;

	private int padrao1203Target;

	private final Activity activity;

	private final PreviewBridge previewBridge;

	/**
	 * When true, buildFaceParts also builds the part chip strip.
	 */
	private final boolean stepped;

	/**
	 * Page numbers placed in the body, in this order.
	 */
	private final int[] tabPages;

	/**
	 * Horizontal scroller that keeps its scroll position when focus or layout would move it, so
	 * tapping a chip does not make the strip jump.
	 */
	private final class CreateHorizontalScroll extends HorizontalScrollView {

		CreateHorizontalScroll() {
			super(HypeCreatorSteps.this.activity);
		}

		@Override
		public boolean requestChildRectangleOnScreen(android.view.View child, android.graphics.Rect rect,
				boolean immediate) {
			// Returning false ignores a child's request to be scrolled into view.
			return false;
		}

		@Override
		public void requestChildFocus(android.view.View child, android.view.View focused) {
			// The position is saved before focus handling and put back afterwards; y is always 0
			// because the view only scrolls sideways.
			int x = getScrollX();
			super.requestChildFocus(child, focused);
			if (getScrollX() != x) {
				super.scrollTo(x, 0);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Layout can also reset the offset, for example after chip text changes, so the same
			// save and restore is done here.
			int x = getScrollX();
			super.onLayout(changed, left, top, right, bottom);
			if (getScrollX() != x) {
				super.scrollTo(x, 0);
			}
		}
	}

	private final class CreateOverflowHint extends HypePreviewWidgets.HorizontalOverflow {

		CreateOverflowHint(HorizontalScrollView view, String testTag) {
			// Passes this object's activity and createUnit to the shared overflow wrapper; testTag
			// identifies the wrapped scroller.
			super(HypeCreatorSteps.this.activity, view, testTag, HypeCreatorSteps.this.createUnit);
		}
	}

	private final class CreateVerticalOverflowHint extends HypePreviewWidgets.VerticalOverflow {

		CreateVerticalOverflowHint(ScrollView view, String testTag) {
			super(HypeCreatorSteps.this.activity, view, testTag, HypeCreatorSteps.this.createUnit);
		}
	}

	private void buildCreatePanel() {
		if (previewBridge == null) {
			// Posting defers the call to a later pass of the UI thread, after this build has
			// finished.
			root.post(() -> HypeCreatorTransition.editorOpened(activity, root));
		}
		PANEL_W = dpToPx(416F);
		View shade = new View(activity);
		shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{0xD90C1016, 0x7710151C, 0x0010151C, 0x0010151C}));
		root.addView(shade, new FrameLayout.LayoutParams(-1, -1));
		TextView brand = text("HYPE ONLINE", 10F, true, 0xFFC93D3D);
		brand.setLetterSpacing(0.2F);
		createAt(brand, 380, 19, Gravity.START | Gravity.TOP, 30, 22, 0, 0);
		TextView title = text("", 28F, true, 0xFFFFFFFF);
		SpannableString titleText = new SpannableString("CRIAR PERSONAGEM");
		// Accent colour on the second word.
		titleText.setSpan(new ForegroundColorSpan(0xFFC93D3D), 6, 16, 0);
		title.setText(titleText);
		createAt(title, 520, 40, Gravity.START | Gravity.TOP, 30, 45, 0, 0);
		stepHint = text("", 10F, false, 0xFFA8A8A8);
		stepHint.setMaxLines(2);
		createAt(stepHint, 470, 32, Gravity.START | Gravity.TOP, 30, 88, 0, 0);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setClickable(true);
		panel.setBackground(shape(0xFF0B0B0B, 0F, 0xFF1A1A1A, 1F));
		panel.setPadding(dpToPx(14F), dpToPx(14F), dpToPx(14F), dpToPx(12F));
		createAt(panel, 386, -1, Gravity.START | Gravity.TOP, 30, 132, 0, 64);
		stepTitle = text("", 12F, true, 0xFFFFFFFF);
		panel.addView(stepTitle, new LinearLayout.LayoutParams(-1, dpToPx(26F)));
		stepCount = text("", 10F, false, 0xFF888888);
		// stepCount and metaRow are created hidden and are not attached here.
		stepCount.setVisibility(View.GONE);
		metaRow = new LinearLayout(activity);
		metaRow.setVisibility(View.GONE);
		dotsRow = new LinearLayout(activity);
		tabsRow = new LinearLayout(activity);
		partBar = new LinearLayout(activity);
		partBar.setGravity(Gravity.CENTER_VERTICAL);
		createPartsScroll = new CreateHorizontalScroll();
		createPartsScroll.setHorizontalScrollBarEnabled(false);
		createPartsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		createPartsStrip = new LinearLayout(activity);
		createPartsScroll.addView(createPartsStrip);
		partBar.addView(new CreateOverflowHint(createPartsScroll, "creator-parts-scroll"),
				new LinearLayout.LayoutParams(-1, dpToPx(38F)));
		panel.addView(partBar, new LinearLayout.LayoutParams(-1, -2));
		partName = text("", 12F, true, 0xFFFFFFFF);
		partCount = text("", 10F, false, 0xFF888888);
		// The body scroll keeps a visible, non-fading scrollbar inset in the content and a 12dp
		// fading edge.
		scroll = new CreateBodyScroll();
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setScrollbarFadingEnabled(false);
		scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroll.setFadingEdgeLength(dpToPx(12F));
		scroll.setVerticalFadingEdgeEnabled(true);
		body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(0, dpToPx(4F), 0, dpToPx(8F));
		scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
		panel.addView(new CreateVerticalOverflowHint(scroll, "creator-content-scroll"),
				new LinearLayout.LayoutParams(-1, 0, 1F));
		// Page 1 is added to the body by buildFaceParts().
		for (int page : tabPages) {
			if (page != 1) {
				body.addView(pages[page], new LinearLayout.LayoutParams(-1, -2));
			}
		}
		// The review container goes last, after every page in the body.
		review = new LinearLayout(activity);
		review.setOrientation(LinearLayout.VERTICAL);
		body.addView(review, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout rail = new LinearLayout(activity);
		rail.setOrientation(LinearLayout.VERTICAL);
		String[] stepLabels = {"DNA", "Rosto", "Maquiagem", "Cabelo", "Pele"};
		String[] stepIcons = {"\uf471", "\uf007", "\uf1fc", "\uf0c4", "\uf185"};
		for (int i = 0; i < 5; i++) {
			// The first character of each label is an icon glyph; the span covering 0 to 1 below
			// gives only that character the icon font.
			TextView railItem = text(stepIcons[i] + "   " + stepLabels[i], 11F, true, 0xFFA8A8A8);
			railItem.setGravity(Gravity.CENTER_VERTICAL);
			railItem.setPadding(dpToPx(14F), 0, dpToPx(8F), 0);
			// Loading the font from assets can throw, so the failure is limited to each rail item.
			try {
				SpannableString iconText = new SpannableString(railItem.getText());
				iconText.setSpan(new TypefaceSpan(Typeface.createFromAsset(activity.getAssets(),
						"hype_novo/fonts/hype-icons-solid.ttf")), 0, 1, 0);
				railItem.setText(iconText);
			} catch (Exception e) {
				// Without the icon font the item keeps its plain text.
			}
			// The loop index is copied to an effectively final local so the lambda can capture it.
			int index = i;
			railItem.setOnClickListener(v -> showStep(index));
			railItem.setContentDescription("Etapa " + stepLabels[i]);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(52F));
			params.bottomMargin = dpToPx(10F);
			rail.addView(railItem, params);
			createRail.add(railItem);
		}
		createAt(rail, 160, -2, Gravity.END | Gravity.TOP, 0, 195, 30, 0);
		footer = new LinearLayout(activity);
		footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		back = pill("Voltar", false, 0);
		next = pill("Continuar", true, 1);
		back.setOnClickListener(v -> showStep(step - 1));
		// Clicks after detachment or while the activity is finishing or destroyed do nothing.
		// Before LAST the handler advances one step. At LAST it clicks the apply button only if
		// that button exists and is enabled. Without a preview bridge it first switches to editor
		// page 0 and requests the female body preview with false.
		next.setOnClickListener(v -> {
			if (!createDetached && !activity.isFinishing() && !activity.isDestroyed()) {
				if (step < LAST) {
					showStep(step + 1);
				} else if (applyButton != null && applyButton.isEnabled()) {
					if (previewBridge == null) {
						editorPage(0);
						requestCreateFemaleBodyPreview(false);
					}
					applyButton.performClick();
				}
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(112F), dpToPx(47F));
		params.rightMargin = dpToPx(10F);
		footer.addView(back, params);
		// The undo pill adds 47dp plus a 10dp margin, which is why the footer width below grows
		// from 403 to 460 (57dp more).
		if (previewBridge != null) {
			TextView undo = pill("\u21b6", false, 0);
			undo.setTag("creator-preview-undo");
			undo.setContentDescription("Desfazer altera\u00e7\u00f5es da pr\u00e9via");
			undo.setOnClickListener(v -> previewBridge.undo());
			LinearLayout.LayoutParams undoParams = new LinearLayout.LayoutParams(dpToPx(47F), dpToPx(47F));
			undoParams.rightMargin = dpToPx(10F);
			footer.addView(undo, undoParams);
		}
		footer.addView(next, new LinearLayout.LayoutParams(dpToPx(281F), dpToPx(47F)));
		createAt(footer, previewBridge == null ? 403 : 460, 47, Gravity.END | Gravity.BOTTOM, 0, 0, 30, 23);
		createRotateHint = text("Arraste para girar", 10F, false, 0xFF888888);
		createRotateHint.setGravity(Gravity.CENTER);
		createAt(createRotateHint, 460, 22, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 75);
		// These steps run after the panel, rail and footer exist, so they can use the views
		// created above.
		buildCreateNativeCamera();
		installCreateRevealedArea();
		buildCreateGroupHosts();
		if (previewBridge == null) {
			HypeCreatorBackdrop.bind(root);
		}
		// Runs again on every root layout change, such as a size change, so the game view is moved
		// into the area the panel leaves free.
		root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				shiftGameToFreeArea());
	}

	private void buildCreatePartChips() {
		// Both the views and the list are cleared, so a rebuild keeps chip indices in step with
		// partNames.
		createPartsStrip.removeAllViews();
		createPartChips.clear();
		for (int i = 0; i < partNames.size(); i++) {
			TextView chip = text(partNames.get(i), 10F, true, 0xFFA8A8A8);
			chip.setSingleLine(true);
			chip.setGravity(Gravity.CENTER);
			chip.setPadding(dpToPx(12F), 0, dpToPx(12F), 0);
			int index = i;
			chip.setOnClickListener(v -> showPart(index));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dpToPx(34F));
			params.rightMargin = dpToPx(5F);
			createPartsStrip.addView(chip, params);
			createPartChips.add(chip);
		}
	}

	private void buildCreateProfilePicker() {
		// Every check below returns early and leaves page 0 untouched unless the tagged label is
		// directly followed by a visible picker with exactly two options.
		View genderLabel = pages[0].findViewWithTag("appearance-profile-gender");
		if (genderLabel == null || !(genderLabel.getParent() instanceof LinearLayout)) {
			return;
		}
		LinearLayout parent = (LinearLayout) genderLabel.getParent();
		int index = parent.indexOfChild(genderLabel);
		if (index < 0 || index + 1 >= parent.getChildCount()) {
			return;
		}
		View picker = parent.getChildAt(index + 1);
		if (!isPicker(picker) || editorPickerCount(picker) != 2 || picker.getVisibility() != View.VISIBLE) {
			return;
		}
		createGenderPicker = picker;
		createGenderHost = new LinearLayout(activity);
		createGenderHost.setOrientation(LinearLayout.VERTICAL);
		createGenderHost.setTag("creator-profile-buttons");
		// Label and picker are reparented into the new host; the label is hidden and the picker
		// keeps working at zero height.
		parent.removeView(genderLabel);
		parent.removeView(picker);
		genderLabel.setVisibility(View.GONE);
		createGenderHost.addView(genderLabel);
		// The original picker stays attached but collapsed; the buttons below drive it.
		createGenderHost.addView(picker, new LinearLayout.LayoutParams(-1, 0));
		LinearLayout buttons = new LinearLayout(activity);
		createFemale = text("FEMININO", 11F, true, 0xFFFFFFFF);
		createMale = text("MASCULINO", 11F, true, 0xFFFFFFFF);
		createFemale.setTag("creator-gender:female");
		createMale.setTag("creator-gender:male");
		TextView[] genderButtons = {createFemale, createMale};
		for (int i = 0; i < 2; i++) {
			// The female button (i = 0) selects picker option 1 and the male button selects option
			// 0.
			int target = i == 0 ? 1 : 0;
			TextView button = genderButtons[i];
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(v -> {
				// The picker is checked again at click time because its visibility, enabled state
				// or option count may change after building.
				if (!createDetached && !activity.isFinishing() && !activity.isDestroyed()
						&& picker.getVisibility() == View.VISIBLE && picker.isEnabled()
						&& editorPickerCount(picker) == 2) {
					// Order matters: the picker is selected first, then the target and time are
					// recorded, and the profile, DNA row and button styles are refreshed from the
					// new selection.
					createDnaUserAction = true;
					editorPickerSelect(picker, target);
					this.padrao1203Target = target;
					padrao1203Since = SystemClock.uptimeMillis();
					syncProfile();
					refreshCreateDna(true);
					syncCreateGender();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(38F), 1F);
			if (i == 0) {
				params.rightMargin = dpToPx(6F);
			}
			buttons.addView(button, params);
		}
		createGenderHost.addView(buttons);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.bottomMargin = dpToPx(12F);
		// Inserted at body index 0; buildFaceParts also inserts at 0, so whichever runs later ends
		// up on top.
		body.addView(createGenderHost, 0, params);
		syncCreateGender();
	}

	private void buildCreateToneRow() {
		createToneHost = new LinearLayout(activity);
		createToneHost.setOrientation(LinearLayout.VERTICAL);
		converted.put(createToneHost, true);
		TextView heading = text("TOM DE PELE", 11F, true, 0xFFFFFFFF);
		heading.setPadding(0, dpToPx(12F), 0, dpToPx(8F));
		createToneHost.addView(heading);
		HorizontalScrollView scroller = new HorizontalScrollView(activity);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroller.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		LinearLayout row = new LinearLayout(activity);
		int[] state = editorState();
		// The selected tone is the first editor state value, or firstVariation596() when there is
		// no state.
		int currentTone = state == null ? firstVariation596() : state[0];
		int toneCount = 0;
		int vitiligoCount = 0;
		for (int tone : TONE_ORDER) {
			boolean vitiligo = HypeRostoTone488.vitiligo(tone);
			// Plain tones and vitiligo tones are numbered separately.
			String label = vitiligo ? "V" + (++vitiligoCount) : "Tom " + (++toneCount);
			// The cast and the child indices rely on toneChip returning a LinearLayout with the
			// sample at child 0 and a TextView label at child 1. For example, two plain tones
			// followed by a vitiligo tone are labelled "Tom 1", "Tom 2" and "V1".
			LinearLayout chip = (LinearLayout) toneChip(tone, label, 0xFFA88068, vitiligo);
			chip.setPadding(dpToPx(4F), dpToPx(4F), dpToPx(4F), dpToPx(3F));
			// Chips are not focusable and the scroller takes focus before its children, so taps do
			// not scroll the row to a focused chip.
			chip.setFocusable(false);
			View sample = chip.getChildAt(0);
			sample.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(34F), dpToPx(23F)));
			((TextView) chip.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(9F));
			paintCreateTone(sample, currentTone, tone);
			// Keyed by tone id; each id in TONE_ORDER appears once, so no sample is overwritten.
			createToneSamples.put(tone, sample);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(44F), dpToPx(49F));
			params.rightMargin = dpToPx(6F);
			row.addView(chip, params);
		}
		scroller.addView(row);
		toneScroll = scroller;
		createToneHost.addView(new CreateOverflowHint(scroller, "creator-tone-scroll"),
				new LinearLayout.LayoutParams(-1, dpToPx(56F)));
		carousel.addView(createToneHost, new LinearLayout.LayoutParams(-1, -2));
	}

	private void buildCreateVariationRow() {
		createVariationGrid = new LinearLayout(activity);
		createVariationGrid.setOrientation(LinearLayout.VERTICAL);
		createVariationGrid.setTag("creator-variation-grid");
		// The variation label is created hidden and not attached here; refreshCreateDna(true) runs
		// once the grid is in the carousel.
		variationLabel = text("", 10F, false, 0xFFA8A8A8);
		variationLabel.setVisibility(View.GONE);
		carousel.addView(createVariationGrid, new LinearLayout.LayoutParams(-1, -2));
		refreshCreateDna(true);
	}

	// Splits the face page into parts: each bold heading starts a part, and each label followed by a slider
	// becomes a ruler row in it.
	private void buildFaceParts() {
		LinearLayout page = pages[1];
		// The children are copied before removeAllViews so they can be re-sorted into part
		// containers after being detached.
		List<View> children = new ArrayList<>();
		for (int i = 0; i < page.getChildCount(); i++) {
			children.add(page.getChildAt(i));
		}
		page.removeAllViews();
		LinearLayout current = null;
		TextView pendingLabel = null;
		for (View child : children) {
			boolean isText = child instanceof TextView;
			// Button extends TextView, so buttons are kept out of the heading test, but they can
			// still become a pending label below.
			if (isText && !(child instanceof Button)) {
				TextView label = (TextView) child;
				// A bold text without a colon starts a part. For example, the heading "Boca"
				// creates a part named "Boca e lábios".
				if (isBold(label) && !label.getText().toString().contains(":")) {
					String title = label.getText().toString();
					// Headings starting with "Traços" start no part, so the rows after them join
					// the previous part.
					if (title.startsWith("Tra\u00e7os")) {
						continue;
					}
					current = new LinearLayout(activity);
					current.setOrientation(LinearLayout.VERTICAL);
					parts.add(current);
					partNames.add(title.replace("Ma\u00e7\u00e3s e bochechas", "Ma\u00e7\u00e3s do rosto")
							.replace("Boca", "Boca e l\u00e1bios"));
					continue;
				}
			}
			// Views before the first heading are dropped.
			if (current == null) {
				continue;
			}
			// A slider pairs with the most recent label; a slider with no pending label, and any
			// other non-text view, is dropped.
			if (child instanceof SeekBar && pendingLabel != null) {
				current.addView(new RulerRow((SeekBar) child, pendingLabel, true), new LinearLayout.LayoutParams(-1, -2));
				pendingLabel = null;
				continue;
			}
			// A later text replaces an earlier unpaired label, so only the label right before a
			// slider is used.
			if (isText) {
				pendingLabel = (TextView) child;
			}
		}
		for (LinearLayout part : parts) {
			page.addView(part, new LinearLayout.LayoutParams(-1, -2));
		}
		// The rebuilt face page goes to the top of the body, ahead of the pages added in
		// buildCreatePanel.
		body.addView(page, 0, new LinearLayout.LayoutParams(-1, -2));
		if (stepped) {
			buildCreatePartChips();
		}
	}
}
