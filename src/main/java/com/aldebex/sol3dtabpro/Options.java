/*
 * Runs the options screen: onCreate sets each control from the shared Common.instance settings,
 * and onPause copies the spinner and seek-bar values back and saves. Click and seek events go to
 * OptionsClickListener, TabClickListener and OptionsSeekBarListener, each built with this
 * activity, while the methods here keep the labels, tabs and enabled states in step with the
 * settings. onCreate records the score mode, draw count and winnable flag, so that onPause can set
 * refreshPending only when one of them changed. A custom background takes three steps: a storage
 * permission check, then an image pick through ACTION_PICK, then onActivityResult, which stores
 * the picked URI and calls changeBackground. The static instance and lastTabId outlive a single
 * activity object, so the selected tab comes back after the screen is recreated.
 */
package com.aldebex.sol3dtabpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.images.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Options extends Activity implements ColorListener {
    /**
     * Id of the tab button chosen last. It is static so it survives recreation of the activity,
     * and 0 means none, which onResume replaces with the first tab.
     */
    private static int lastTabId = 0;
    /**
     * Set in onCreate and passed as the activity to the permission request and rationale calls
     * below.
     */
    public static Options instance = null;
    private TextView sortOrderLabel;

    /**
     * Values captured at the end of onCreate and compared with the live settings in onPause.
     * initialOneCard holds the value of drawThreeCards and is compared with that same field.
     */
    private int initialScoreMode = 0;
    private boolean initialOneCard = true;
    private boolean initialWinnable = true;

    private Spinner adSpinner;
    private Spinner hintDelaySpinner;
    Spinner difficultySpinner;
    private TextView difficultyLabel;
    private SeekBar soundBar=null;
    private SeekBar animSpeedBar;
    private CheckBox timerCheck;
    CheckBox soundCheck;
    private CheckBox gPlusCheck;
    CheckBox rotateCheck;
    private Button colorButton;
    RadioButton scoreNormalButton;
    RadioButton scoreVegasButton;
    RadioButton scoreNoneButton;
    RadioButton oneCardButton;
    RadioButton threeCardsButton;
    RadioButton leftButton;
    RadioButton rightButton;

    private final String tag = "Options";
    private LinearLayout tabPanelOne, tabPanelTwo, tabPanelThree;
    private Button tabButtonOne, tabButtonTwo, tabButtonThree;

    /**
     * The listeners are built when the field is initialised, so they exist before onCreate
     * attaches them to views.
     */
    private View.OnClickListener tabClickListener = new TabClickListener(this);

    private View.OnClickListener optionClickListener = new OptionsClickListener(this);

    private SeekBar.OnSeekBarChangeListener soundSeekListener = new OptionsSeekBarListener(this);

    @Override
    // Called when the activity is first created
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        instance = this;
        Common.currentActivity = this;

        // The screen is always landscape: either fixed in reverse landscape or left to the sensor,
        // as the shared flag says.
        if (Common.reverseLandscape) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Small screens split the options over three tab panels. If finding or casting any tab
        // view fails, Common.forceLargeScreen is set instead of the activity crashing.
        if (!Common.isLargeScreen()) {
            try {
                tabPanelOne = (LinearLayout) findViewById(R.id.ll1);
                tabPanelTwo = (LinearLayout) findViewById(R.id.ll2);
                tabPanelThree = (LinearLayout) findViewById(R.id.ll3);
                tabButtonOne = (Button) findViewById(R.id.ivTab1);
                tabButtonOne.setOnClickListener(tabClickListener);
                tabButtonTwo = (Button) findViewById(R.id.ivTab2);
                tabButtonTwo.setOnClickListener(tabClickListener);
                tabButtonThree = (Button) findViewById(R.id.ivTab3);
                tabButtonThree.setOnClickListener(tabClickListener);
            } catch (Exception | Error e) {
                Common.forceLargeScreen = true;
            }
        }
        findViewById(R.id.ivOpGetPro).setOnClickListener(optionClickListener);
        // The Get Pro view's visibility is left to Common.instance.updateViewVisibility.
        Common.instance.updateViewVisibility(R.id.ivOpGetPro);

        findViewById(R.id.ivOpWhatsNew).setOnClickListener(optionClickListener);

        Common.instance.findTextViewSmall(R.id.tvOpScoring);
        // The radio buttons map gameMode as 1 for normal scoring, 2 for Vegas and 0 for no score,
        // and the same numbers are compared in onPause.
        scoreNormalButton = Common.instance.setupRadioButton(R.id.rbOpNormalScore, optionClickListener, Common.instance.gameMode == 1);
        scoreVegasButton = Common.instance.setupRadioButton(R.id.rbOpVegasScore, optionClickListener, Common.instance.gameMode == 2);
        scoreNoneButton = Common.instance.setupRadioButton(R.id.rbOpNoneScore, optionClickListener, Common.instance.gameMode == 0);

        timerCheck = Common.instance.setupCheckBox(R.id.cbOpTimer, optionClickListener, Common.instance.timerEnabled);

        Common.instance.findTextViewSmall(R.id.tvOpDealCount);

        // The sound bar's progress is only set in onResume and onKeyDown; changes made by dragging
        // it are handled by soundSeekListener.
        soundBar = (SeekBar) findViewById(R.id.sbOsSound);
        soundBar.setOnSeekBarChangeListener(soundSeekListener);

        oneCardButton = Common.instance.setupRadioButton(R.id.rbOp1Card, optionClickListener, !Common.instance.drawThreeCards);
        threeCardsButton = Common.instance.setupRadioButton(R.id.rbOp3Cards, optionClickListener, Common.instance.drawThreeCards);

        soundCheck = Common.instance.setupCheckBox(R.id.cbOpSound, optionClickListener, Common.instance.soundEnabled);

        findViewById(R.id.bOpIndivSounds).setOnClickListener(optionClickListener);
        // The winnable checkbox is not kept in a field; its state is tracked through
        // Common.instance.winnableGames.
        Common.instance.setupCheckBox(R.id.cbOpWinnable, optionClickListener, Common.instance.winnableGames);

        difficultyLabel = (TextView) findViewById(R.id.tvOpDifficulty);
        difficultyLabel.setOnClickListener(optionClickListener);
        this.difficultySpinner = (Spinner) findViewById(R.id.spOpDifficulty);

        // The spinner position is the difficulty value itself, so the order of the
        // options_difficulties array must match the stored numbers.
        StyledArrayAdapter diffAdapter = new StyledArrayAdapter(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.options_difficulties));
        diffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        diffAdapter.useWinnableStyle = true;
        this.difficultySpinner.setAdapter(diffAdapter);
        this.difficultySpinner.setSelection(Common.instance.difficulty);
        // Runs after setSelection, because refreshDifficulty saves and restores the current
        // position.
        refreshDifficulty();

        Common.instance.setupCheckBox(R.id.cbOpShowHint, optionClickListener, Common.instance.showHint);

        this.hintDelaySpinner = (Spinner) findViewById(R.id.spOpHintDelay);
        StyledArrayAdapter hintDelayAdapter = new StyledArrayAdapter(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.options_hintDelay));
        hintDelayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hintDelayAdapter.useHintStyle = true;

        this.hintDelaySpinner.setAdapter(hintDelayAdapter);
        // Converts the stored seconds to a spinner position first; refreshHintDelay then keeps
        // that position while it re-sets the adapter.
        setHintDelaySelection();
        refreshHintDelay();

        this.adSpinner = (Spinner) findViewById(R.id.spOpAdSetting);
        StyledArrayAdapter adOptionAdapter = new StyledArrayAdapter(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.options_adOptions));
        adOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adSpinner.setAdapter(adOptionAdapter);
        // Like difficulty, the ad setting is stored as the raw spinner position.
        adSpinner.setSelection(Common.instance.adSetting);
        refreshAdSpinner();

        // In the special edition both the ad spinner and its label are removed from the layout.
        adSpinner.setVisibility(Common.isSpecialEdition ? View.GONE : View.VISIBLE);
        findViewById(R.id.tvOpAds).setVisibility(Common.isSpecialEdition ? View.GONE : View.VISIBLE);

        animSpeedBar = (SeekBar) findViewById(R.id.sbOpAnimSpeed);
        animSpeedBar.setProgress(Common.instance.animationSpeed);

        Common.instance.findButton(R.id.bOpMainButtons, optionClickListener);

        findViewById(R.id.ivOpBacking).setOnClickListener(optionClickListener);

        findViewById(R.id.tvOpFacing).setOnClickListener(optionClickListener);
        findViewById(R.id.ivOpFacing).setOnClickListener(optionClickListener);
        findViewById(R.id.ivOpDownload).setOnClickListener(optionClickListener);

        colorButton = Common.instance.findButton(R.id.bOpChangeColor, optionClickListener);

        Common.instance.findButton(R.id.bOpChangeTexture, optionClickListener);

        // Paints colorButton with the current background colour. This must come after colorButton
        // is assigned on the line above, or onColorChanged would dereference null.
        onColorChanged(Common.instance.backgroundColor, Common.instance.backgroundBrightness);

        Common.instance.findTextViewSmall(R.id.tvOpCustomImage).setOnClickListener(optionClickListener);
        findViewById(R.id.ivOpCustomImage).setOnClickListener(optionClickListener);
        rotateCheck = Common.instance.setupCheckBox(R.id.cbOpRotate, optionClickListener, Common.instance.customImageRotate);

        Common.instance.findTextViewSmall(R.id.tvOpDealPosition);
        leftButton = Common.instance.setupRadioButton(R.id.rbOpLeft, optionClickListener, !Common.instance.deckOnRight);
        rightButton = Common.instance.setupRadioButton(R.id.rbOpRight, optionClickListener, Common.instance.deckOnRight);

        sortOrderLabel = Common.instance.findTextViewMedium(R.id.bOpSortOrder);
        sortOrderLabel.setOnClickListener(optionClickListener);
        refreshSortOrder();

        Common.instance.setupCheckBox(R.id.cbOpAutoPlay, optionClickListener, Common.instance.autoPlay);
        Common.instance.setupCheckBox(R.id.cbOpSingleClick, optionClickListener, Common.instance.singleClick);
        Common.instance.setupCheckBox(R.id.cbOpShowWinningAnim, optionClickListener, Common.instance.showWinningAnim);

        Common.instance.setupCheckBox(R.id.cbOpMotionBlur, optionClickListener, Common.instance.motionBlur);
        Common.instance.setupCheckBox(R.id.cbOpShadows, optionClickListener, Common.instance.drawShadows);
        Common.instance.setupCheckBox(R.id.cbOpHighlightSelected, optionClickListener, Common.instance.highlightSelected);
        Common.instance.setupCheckBox(R.id.cbOpStraightenCards, optionClickListener, Common.instance.straightenCards);


        // When online use is not allowed, the Google Plus checkbox is hidden and the setting
        // forced off before setupCheckBox reads it, so the box is created unchecked.
        if (!Common.isOnlineAllowed()) {
            findViewById(R.id.cbOpGPlus).setVisibility(View.INVISIBLE);
            Common.instance.useGooglePlus = false;
        }
        gPlusCheck = Common.instance.setupCheckBox(R.id.cbOpGPlus, optionClickListener, Common.instance.useGooglePlus);

        // Underlines the two section headings by adding the flag to the existing paint flags.
        TextView tv = (TextView) findViewById(R.id.tvOpTableLook);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv = (TextView) findViewById(R.id.tvOpCardLook);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Common.instance.findButton(R.id.bOpClose, optionClickListener);

        // Snapshot taken after every control is set up, and refreshPending is cleared so that
        // onPause alone decides whether a refresh is needed.
        initialScoreMode = Common.instance.gameMode;
        initialOneCard = Common.instance.drawThreeCards;
        initialWinnable = Common.instance.winnableGames;
        Common.instance.refreshPending = false;
    }

    /**
     * Checked buttons get blue text and unchecked ones white text; a null button is ignored. Only
     * onResume calls this here, so the colours reflect the state at resume time.
     */
    void highlightRadio(RadioButton rb){
        if(rb==null) {
            return;
        }
        rb.setTextColor(Color.parseColor(rb.isChecked() ? "#33b5e5" : "#ffffff"));
    }
    @Override
    public void onPause() {
        super.onPause();

        // A change of score mode always needs a refresh.
        if (initialScoreMode != Common.instance.gameMode) {
            Common.instance.refreshPending = true;
        }

        // A change of draw count only counts when scoring is on (gameMode 1 or 2); with gameMode 0
        // it does not set refreshPending.
        if (Common.instance.gameMode > 0 && initialOneCard != Common.instance.drawThreeCards) {
            Common.instance.refreshPending = true;
        }

        // Changing the winnable option also clears skipWinnableQuestion, so that question can be
        // asked again.
        if(initialWinnable != Common.instance.winnableGames) {
            Common.instance.skipWinnableQuestion = false;
            Common.instance.refreshPending = true;
        }

        // Spinner and seek-bar values are read only here, not on each change, so they reach
        // Common.instance and saveSettings only when the screen pauses.
        Common.instance.difficulty = difficultySpinner.getSelectedItemPosition();
        // Stores seconds rather than the position, for example position 5 becomes 10 seconds.
        Common.instance.hintAfterSeconds = getHintDelayValue();

        Common.instance.adSetting = adSpinner.getSelectedItemPosition();
        Common.instance.animationSpeed = animSpeedBar.getProgress();
        // Marks the settings as changed before saving them.
        Common.instance.settingsDirty = true;
        Common.instance.saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.currentActivity = this;
        // The first visit (lastTabId still 0) opens tab one. On large screens selectTab returns at
        // once, so this lookup has no effect.
        if (lastTabId == 0) {
            lastTabId = R.id.ivTab1;
        }

        selectTab(findViewById(lastTabId));

        // Re-reads these settings from Common.instance on every resume, so values changed while
        // the activity was paused are shown.
        this.timerCheck.setChecked(Common.instance.timerEnabled);
        this.soundCheck.setChecked(Common.instance.soundEnabled);
        refreshSortOrder();

        // Updates the bar and the "Sound(n%)" text together so they stay in step.
        soundBar.setProgress(Common.instance.volume);
        refreshSoundLabel();

        gPlusCheck.setChecked(Common.instance.useGooglePlus);
        leftButton.setChecked(!Common.instance.deckOnRight);
        rightButton.setChecked(Common.instance.deckOnRight);
        // Recolours every radio button from its checked state, including the two deck-side buttons
        // set just above.
        this.highlightRadio(scoreNormalButton);
        this.highlightRadio(scoreVegasButton);
        this.highlightRadio(scoreNoneButton);
        this.highlightRadio(oneCardButton);
        this.highlightRadio(threeCardsButton);
        this.highlightRadio(leftButton);
        this.highlightRadio(rightButton);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each volume key press moves the volume by 1 within 0..100, for example 100 plus one
        // press stays 100. Returning true consumes the key, so the system volume does not change
        // while this screen is shown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Common.instance.volume += 1;
            if (Common.instance.volume > 100) {
                Common.instance.volume = 100;
            }
            soundBar.setProgress(Common.instance.volume);
            refreshSoundLabel();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Common.instance.volume -= 1;
            if (Common.instance.volume < 0) {
                Common.instance.volume = 0;
            }
            soundBar.setProgress(Common.instance.volume);
            refreshSoundLabel();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing either volume key plays sound 5 and consumes the key-up event.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Common.instance.playSound(5);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    void selectTab(View view) {
        // Large screens have no tab views, so nothing is done there.
        if (Common.isLargeScreen()) {
            return;
        }

        // Only a Button's id is remembered. Any other view, or null, leaves 0, so the next
        // onResume falls back to tab one.
        lastTabId = 0;
        if (view != null && (view instanceof Button)) {
            lastTabId = view.getId();
        }

        // Exactly one tab gets the pressed background, white text and a visible panel. If the view
        // is none of the three buttons, every panel is hidden.
        tabButtonOne.setBackgroundResource((view == tabButtonOne) ? R.drawable.options_tab_pressed : R.drawable.options_tab_unpressed);
        tabButtonTwo.setBackgroundResource((view == tabButtonTwo) ? R.drawable.options_tab_pressed : R.drawable.options_tab_unpressed);
        tabButtonThree.setBackgroundResource((view == tabButtonThree) ? R.drawable.options_tab_pressed : R.drawable.options_tab_unpressed);

        int COLOR_WHITE = 0xffffffff;
        int COLOR_GREY = 0xff7f7f7f;
        tabButtonOne.setTextColor((view == tabButtonOne) ? COLOR_WHITE : COLOR_GREY);
        tabButtonTwo.setTextColor((view == tabButtonTwo) ? COLOR_WHITE : COLOR_GREY);
        tabButtonThree.setTextColor((view == tabButtonThree) ? COLOR_WHITE : COLOR_GREY);

        tabPanelOne.setVisibility(view == tabButtonOne ? View.VISIBLE : View.GONE);
        tabPanelTwo.setVisibility(view == tabButtonTwo ? View.VISIBLE : View.GONE);
        tabPanelThree.setVisibility(view == tabButtonThree ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty customImage means the built-in background is used. A custom image that loads
     * sets texture 12. If it fails to load, or anything throws, texture 1 and the built-in
     * background are restored. A second failure is only logged.
     */
    final void changeBackground() {
        // Only the built-in path reloads the renderer's background; a custom image that loads only
        // sets texture 12 here.
        try {
            if ("".equals(Common.instance.customImage)) {
                ImageCache.loadBackground();
                Front.current.renderer.reloadBackground();
            } else {
                if (ImageCache.loadCustomWallpaper()) {
                    Common.instance.backgroundTexture = 12;
                } else {
                    Logger.debug(tag, "doBackgroundChange() background load fail");
                    Common.instance.backgroundTexture = 1;
                    ImageCache.loadBackground();
                    Front.current.renderer.reloadBackground();
                }
            }
        } catch (Exception | Error e1) {
            Logger.error(tag, "doBackgroundChange() 1", e1);
            try {
                Common.instance.backgroundTexture = 1;
                ImageCache.loadBackground();
                Front.current.renderer.reloadBackground();
            } catch (Exception | Error e2) {
                Logger.error(tag, "doBackgroundChange() 2", e2);
            }
        }
    }

    final void refreshDifficulty() {
        // Re-setting the same adapter makes the spinner rebuild its item views, so the styled
        // adapter can show the new enabled state. The selection is saved first because re-setting
        // the adapter resets it.
        int temp = this.difficultySpinner.getSelectedItemPosition();

        // Difficulty can only be edited while winnable games are on.
        this.difficultyLabel.setEnabled(Common.instance.winnableGames);
        this.difficultySpinner.setEnabled(Common.instance.winnableGames);
        this.difficultySpinner.setAdapter(this.difficultySpinner.getAdapter());

        this.difficultySpinner.setSelection(temp);
    }

    final void refreshHintDelay() {
        int temp = this.hintDelaySpinner.getSelectedItemPosition();

        // The hint delay can only be edited while hints are shown.
        this.hintDelaySpinner.setEnabled(Common.instance.showHint);
        this.hintDelaySpinner.setAdapter(this.hintDelaySpinner.getAdapter());

        this.hintDelaySpinner.setSelection(temp);
    }

    /**
     * Maps the stored seconds 0, 1, 2, 3, 5, 10, 15 and 20 to positions 0 to 7. Any other value,
     * such as 4 or 30, selects position 4 (5 seconds), so onPause then saves 5 in its place.
     */
    private void setHintDelaySelection() {
        int position = 0;
        switch (Common.instance.hintAfterSeconds) {
            case 0:
                position = 0;
                break;
            case 1:
                position = 1;
                break;
            case 2:
                position = 2;
                break;
            case 3:
                position = 3;
                break;

            case 5:
                position = 4;
                break;
            case 10:
                position = 5;
                break;
            case 15:
                position = 6;
                break;
            case 20:
                position = 7;
                break;
            default:
                position = 4;
                break;
        }
        this.hintDelaySpinner.setSelection(position);
    }

    /**
     * Reverse of setHintDelaySelection. Any other position, including -1 when nothing is selected,
     * yields 5 seconds.
     */
    private int getHintDelayValue() {
        int selectedValue = 0;
        switch (this.hintDelaySpinner.getSelectedItemPosition()) {
            case 0:
                selectedValue = 0;
                break;
            case 1:
                selectedValue = 1;
                break;
            case 2:
                selectedValue = 2;
                break;
            case 3:
                selectedValue = 3;
                break;

            case 4:
                selectedValue = 5;
                break;
            case 5:
                selectedValue = 10;
                break;
            case 6:
                selectedValue = 15;
                break;
            case 7:
                selectedValue = 20;
                break;
            default:
                selectedValue = 5;
                break;
        }
        return selectedValue;
    }

    /**
     * Same save, re-set and restore sequence as the other spinners, without changing the enabled
     * state.
     */
    private void refreshAdSpinner() {
        int temp = this.adSpinner.getSelectedItemPosition();
        this.adSpinner.setAdapter(this.adSpinner.getAdapter());
        this.adSpinner.setSelection(temp);
    }

    @Override
    public void onColorChanged(int color, int motionBlurGrey) {
        Common.instance.backgroundColor = color;
        Common.instance.backgroundBrightness = motionBlurGrey;
        colorButton.setBackgroundColor(Common.instance.backgroundColor);
    }

    private void pickCustomImage() {
        try {
            // Asks for an image from external media. The activity is only started when some app
            // can handle the intent, otherwise nothing happens. Request code 0 is not checked in
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, 0);
        } catch (Exception | Error e) {
            Logger.error(tag, "pickCostomImage()", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(tag, "onActivityResult() Start");
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful pick with a non-null URI changes anything; a cancelled pick leaves
            // the settings as they were.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    // The URI string becomes the saved custom image, so changeBackground below
                    // takes its custom-wallpaper branch.
                    Common.instance.customImage = selectedImage.toString();
                    Common.instance.settingsDirty = true;
                    Common.instance.saveSettings();
                    ImageCache.customWallpaperLoaded = true;
                    changeBackground();
                }
            }
        } catch (Exception | Error e) {
            Logger.error(tag, "onActivityResult()", e);
        }
        Logger.debug(tag, "onActivityResult() Finish");
    }

    /**
     * When suits are not sorted, the label shows only the unsorted text.
     */
    private void refreshSortOrder() {

        if (!Common.instance.sortBases) {
            sortOrderLabel.setText( R.string.options_UnSort_Order);
            return;
        }

        // Entries in baseOrder index strIds: 0 is S, 1 is C, 2 is D and 3 is H. Values above 1 (D,
        // H) are coloured red and the others black. For example baseOrder {3,0,2,1} shows H S D C
        // with H and D in red.
        int[] strIds = {R.string.options_S, R.string.options_C, R.string.options_D, R.string.options_H};
        SpannableString str1 = new SpannableString(this.getText(R.string.options_Sort_Order) + " ");
        SpannableStringBuilder build = new SpannableStringBuilder();
        build.append(str1);
        for (int i = 0; i < 4; ++i) {
            SpannableString str = new SpannableString(this.getText(strIds[Common.instance.baseOrder[i]]));
            ForegroundColorSpan color = new ForegroundColorSpan((Common.instance.baseOrder[i] > 1) ? Color.RED : Color.BLACK);
            str.setSpan(color, 0, str.length(), 0);
            build.append(str);
        }
        sortOrderLabel.setText(build, TextView.BufferType.SPANNABLE);
    }

    final void refreshSoundLabel() {
        // Locale.US keeps the number in ASCII digits. For example volume 40 gives the Sound text
        // followed by "(40%) ".
        this.soundCheck.setText(String.format(Locale.US, "%s(%d%%) ", getText(R.string.options_Sound).toString(), Common.instance.volume));
    }

    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 124;

    final void requestStoragePermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsGood = new ArrayList<>();
        boolean success;

        // addMissingPermission puts the permission in permissionsGood only when it is not granted.
        // It returns false when the permission is missing and no rationale should be shown, and
        // that case adds the label to permissionsNeeded.
        success = addMissingPermission(permissionsGood, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!success) {
            permissionsNeeded.add("Write External Storage");
        }
        // A missing permission leads to a request and a return, and the picker then opens from
        // onRequestPermissionsResult. When the permission is already granted the picker opens
        // directly.
        if (permissionsGood.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // permissionsNeeded holds at most one entry here, so this loop sends at most one
                // request, for the permissions in permissionsGood.
                for (int i = 0; i < permissionsNeeded.size(); ++i) {
                    ActivityCompat.requestPermissions(Options.instance, permissionsGood.toArray(new String[permissionsGood.size()]), permissionRequestCode);
                }
                Logger.debug(tag, "4");
            } else {
                ActivityCompat.requestPermissions(Options.instance, permissionsGood.toArray(new String[permissionsGood.size()]), permissionRequestCode);
            }
            return;
        } else {
            pickCustomImage();
        }
    }

    private boolean addMissingPermission(List<String> permissions, String perm) {
        boolean hasPermission;
        // Checked against Common.instance as the context. It returns true when granted, or when
        // the permission is missing and the system suggests showing a rationale.
        int result = (ActivityCompat.checkSelfPermission(Common.instance, perm));
        if (result != PackageManager.PERMISSION_GRANTED) {
            permissions.add(perm);
            hasPermission = ActivityCompat.shouldShowRequestPermissionRationale(Options.instance, perm);
        } else hasPermission = true;

        return hasPermission;
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger.debug(tag, "onRequestPermissionsResult() Start");
        if (requestCode == permissionRequestCode) {
            // The map starts with write storage marked granted, and each returned result
            // overwrites its entry. The picker opens only when that entry ends up granted.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            for (int i = 0; i < permissions.length; ++i) {
                perms.put(permissions[i], grantResults[i]);
            }

            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickCustomImage();
            }
        }
    }
}
