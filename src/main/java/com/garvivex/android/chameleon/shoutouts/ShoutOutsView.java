/*
 * Shows names from a raw text resource as colored circles scattered over a BubblesLayout, under a
 * header with a count title, a search field and a refresh button. init builds the view tree, loads
 * the color table and the name list, and sets the title; the first fill waits for
 * onBubblesLayoutReady. Enter in the search field, the refresh button and one kind of
 * configuration change all call createRandomBubbles. That method recycles the old circles into
 * circlesPool, places new ones at random where their square areas don't overlap earlier ones, and
 * fades them in one after another. circleCount and currentCircleId are shared with animListener
 * and keep the refresh button disabled until that chain of fades finishes.
 */
package com.garvivex.android.chameleon.shoutouts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.BubblesLayout;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.ChameleonTiledBackgroundView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its BubblesLayout's listener, so the first fill happens in onBubblesLayoutReady. The
 * fields below hold either views built in init or the state of the current fill.
 */
public class ShoutOutsView extends LinearLayout implements BubblesLayout.Listener
{
    private EditText searchField = null;
    private ImageButton searchButton = null;
    private FrameLayout searchContainer = null;
    private LinearLayout searchWrapper = null;
    private ImageButton setToCurrentLocationButton = null;
    private BubblesLayout bubblesLayout = null;
    private LinearLayout bubblesWrapper = null;
    private TextView title = null;
    private RelativeLayout headerView;

    /**
     * Belongs to this instance; destroy() clears it.
     */
    private ImageButton refreshButton = null;
    /**
     * Detached UserCircleView instances kept for reuse. getCircle takes from the front and
     * recycleCircle appends with alpha 0, so a reused circle fades in from fully transparent.
     */
    private ArrayList<UserCircleView> circlesPool = new ArrayList<UserCircleView>();
    /**
     * Square areas of the circles placed in the current fill. They are cleared at the start of
     * each fill and checked by isCircleConflicting before a circle is accepted.
     */
    private ArrayList<Rect> circlesAreas = new ArrayList<Rect>();
    /**
     * Trimmed lines of the raw name resource, in file order. Its size is the count shown in the
     * title. createRandomBubbles needs it non-empty whenever the layout has area, because it calls
     * get(0) after wrapping its index.
     */
    ArrayList<String> nameListArray = new ArrayList<String>();

    /**
     * Used as the query when onConfigurationChanged refills. Within this class it keeps its
     * initial empty value, which createRandomBubbles treats as no query.
     */
    String foundUser = "";

    /**
     * Nine stroke colors set by initColors; createRandomBubbles steps through them by index with
     * wraparound.
     */
    private int[] colorArray;

    /**
     * Number of fade animators in the running fill. createRandomBubbles sets it, animListener
     * compares it with currentCircleId, and it is zeroed when the chain ends or a new fill starts.
     */
    private int circleCount = 0;
    /**
     * Count of fade ends seen so far in the current chain.
     */
    private int currentCircleId = 0;
    /**
     * Set for the running fill, kept so a new fill can cancel it before reusing the circles. It is
     * null when no chain has started, or when the last fill placed no circle.
     */
    private AnimatorSet circlesAnimatorSet = null;

    /**
     * Each constructor passes its arguments to LinearLayout and then builds the whole view tree in
     * init, so all three forms behave the same after construction.
     */
    public ShoutOutsView(Context context)
    {
        super(context);
        init();
    }

    public ShoutOutsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ShoutOutsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds bgLayout, dark gray behind a tiled background, holding a vertical column of
     * headerView over bubblesWrapper. The header puts the logo at the left, the title and subtitle
     * right of it, and the search row below the subtitle.
     */
    protected void init()
    {
        final FrameLayout bgLayout = new FrameLayout(getContext());
        bgLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bgLayout.setBackgroundColor(Color.DKGRAY);

        final ChameleonTiledBackgroundView bgView = new ChameleonTiledBackgroundView(getContext());
        bgView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bgLayout.addView(bgView);

        final LinearLayout mainContainer = new LinearLayout(getContext());
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        headerView = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final int headerPadding = ChameleonActivity.convertFromDipToPixels(20);
        headerView.setPadding(headerPadding, headerPadding, headerPadding, 0);
        headerView.setLayoutParams(params);

        ImageView backersIcon = new ImageView(getContext());
        // Ids 100 to 103 let the RelativeLayout rules refer to sibling views, so they must stay
        // distinct within headerView.
        backersIcon.setId(101);
        backersIcon.setImageResource(R.drawable.backer_logo);

        final int iconSize = ChameleonActivity.convertFromDipToPixels(100);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backersIcon.setLayoutParams(iconParams);

        title = getStyledTextView(40.0f, Color.WHITE, true);
        title.setId(102);
        final int textPadding = ChameleonActivity.convertFromDipToPixels(20);
        title.setPadding(textPadding, textPadding/2, textPadding, 0);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF, backersIcon.getId());
        title.setLayoutParams(titleParams);

        TextView subTitle = getStyledTextView(20.0f, Color.WHITE, false);
        subTitle.setId(103);
        subTitle.setPadding(textPadding, 0, textPadding, 0);
        String shoutOutsMessage = Resources.getString(getContext(), R.string.shoutouts_message);
        subTitle.setText(shoutOutsMessage);

        RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.addRule(RelativeLayout.BELOW, title.getId());
        subtitleParams.addRule(RelativeLayout.RIGHT_OF, backersIcon.getId());
        subTitle.setLayoutParams(subtitleParams);

        searchWrapper = new LinearLayout(getContext());
        searchWrapper.setOrientation(LinearLayout.HORIZONTAL);
        searchWrapper.setId(100);
        RelativeLayout.LayoutParams searchWrapperParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchWrapperParams.addRule(RelativeLayout.BELOW, subTitle.getId());
        searchWrapperParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        searchWrapper.setLayoutParams(searchWrapperParams);

        final int searchPadding = ChameleonActivity.convertFromDipToPixels(30);
        searchWrapper.setPadding(0, searchPadding, 0, 0);

        final int searchHeight = ChameleonActivity.convertFromDipToPixels(50);
        searchContainer = new FrameLayout(getContext());
        // Weight 1 lets this box shrink to fit beside refreshButton, whose size is fixed.
        LayoutParams containerParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, searchHeight);
        containerParams.weight = 1;
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        searchContainer.setLayoutParams(containerParams);

        searchField = new EditText(getContext());
        LayoutParams editTextParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, searchHeight);

        final int topBotPad = ChameleonActivity.convertFromDipToPixels(5);
        final int rightMarg = ChameleonActivity.convertFromDipToPixels(40);
        editTextParams.setMargins(0, (topBotPad), rightMarg, (topBotPad));

        searchField.setCursorVisible(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setHint(Resources.getString(getContext(), R.string.shoutouts_search_find_name));
        searchField.setHorizontallyScrolling(true);
        searchField.setLayoutParams(editTextParams);

        searchField.setTextColor(Color.rgb(255, 255, 255));
        searchField.setTextSize(22.0f);
        searchField.setSingleLine(true);

        final int rightPad = ChameleonActivity.convertFromDipToPixels(10);
        // Left padding equal to the field height makes typed text start clear of searchButton. The
        // FrameLayout places that button at its default top-left and draws it over the field's
        // left end, because it is added after the field.
        searchField.setPadding(searchHeight, topBotPad, rightPad, topBotPad);
        Drawable fieldBG = getResources().getDrawable(R.drawable.chameleon_edittext);
        // An alpha of 51 out of 255 draws the field background at 20% opacity.
        fieldBG.setAlpha(51);
        searchField.setBackgroundDrawable(fieldBG);
        searchField.setTypeface(Typefaces.get("roboto/roboto-light.ttf", getContext()));
        searchField.setOnKeyListener(searchFieldListener);

        searchButton = new ImageButton(getContext());
        searchButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        searchButton.setImageResource(R.drawable.dashboardmanager_input_search_icon);
        final int searchPad = ChameleonActivity.convertFromDipToPixels(15);
        searchButton.setPadding(searchPad, (int)(searchPad*1.15f), searchPad, searchPad);
        searchButton.setBackgroundColor(Color.argb(0,0,0,0));

        searchContainer.addView(searchField);
        searchContainer.addView(searchButton);

        refreshButton = new ImageButton(getContext());
        refreshButton.setImageResource(R.drawable.ic_action_refresh);
        refreshButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        final int buttonSize = ChameleonActivity.convertFromDipToPixels(40);
        LayoutParams refreshButtonParams = new LayoutParams(buttonSize, buttonSize);
        refreshButtonParams.gravity = Gravity.CENTER_VERTICAL;
        final int refreshPad = ChameleonActivity.convertFromDipToPixels(20);
        refreshButtonParams.setMargins(refreshPad/2, 0, 0, 0);
        refreshButton.setLayoutParams(refreshButtonParams);

        refreshButton.setPadding(refreshPad, refreshPad, refreshPad, refreshPad);
        refreshButton.setOnClickListener(refreshOnClickListener);
        // 0.6 alpha is the enabled look; createRandomBubbles dims the button to 0.3 while a fill
        // animates.
        refreshButton.setAlpha(0.6f);

        searchWrapper.addView(searchContainer);
        searchWrapper.addView(refreshButton);

        bubblesWrapper = new LinearLayout(getContext());
        bubblesWrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bubblesLayout = new BubblesLayout(getContext());
        final LayoutParams bubblesParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bubblesLayout.setLayoutParams(bubblesParams);
        // Registers this view so onBubblesLayoutReady starts the first fill.
        bubblesLayout.setListener(this);

        bubblesWrapper.addView(bubblesLayout);

        // RelativeLayout resolves the BELOW and RIGHT_OF rules by id, so the order of these calls
        // doesn't change the positions.
        headerView.addView(backersIcon);
        headerView.addView(subTitle);
        headerView.addView(title);
        headerView.addView(searchWrapper);

        mainContainer.addView(headerView);
        mainContainer.addView(bubblesWrapper);

        bgLayout.addView(mainContainer);

        addView(bgLayout);

        // Both calls run after title exists, because createNamesArray ends in createTitle, which
        // sets the title's text.
        initColors();
        createNamesArray();

    }

    /**
     * Consumes only the down event of Enter, starting a fill with the field's text. Other keys,
     * and Enter's up event, return false so the EditText handles them normally.
     */
    protected View.OnKeyListener searchFieldListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            boolean ret = false;

            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER)
            {
                String inputStr = searchField.getText().toString();
                createRandomBubbles(inputStr);

                ret = true;
            }
            return ret;
        }
    };

    /**
     * Refills with the field's current text, so the same query runs again with new random
     * positions and colors.
     */
    protected View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String inputStr = searchField.getText().toString();
            createRandomBubbles(inputStr);
        }
    };

    /**
     * Replaces all circles with a new random fill. A non-empty userName puts the matches from
     * getPotentialUsersFromList first, while null or empty draws from the name list only. If the
     * loop places no circle, the button is restored at the end of this method; otherwise
     * animListener restores it.
     */
    public void createRandomBubbles(String userName)
    {
        // Cancelling before the counters reset means end callbacks from the old chain, if the
        // cancel fires any, can't count toward the new one.
        if (circlesAnimatorSet != null)
        {
            circlesAnimatorSet.cancel();
            circlesAnimatorSet = null;
        }
        currentCircleId = 0;
        circleCount = 0;
        // The button stays dimmed and disabled until animListener has seen every circle's fade
        // end, or until the fill ends when no circle is placed.
        refreshButton.setAlpha(0.3f);
        refreshButton.setEnabled(false);
        // UserCircleView children visited here go back to the pool with alpha 0; removeAllViews
        // then detaches whatever is left.
        for (int c = 0; c < bubblesLayout.getChildCount(); c++)
        {
            View view = bubblesLayout.getChildAt(c);
            if (view instanceof UserCircleView)
            {
                Canvas canvas = new Canvas();
                canvas.drawColor(Color.TRANSPARENT);

                ((UserCircleView)view).draw(canvas);
                view = (UserCircleView)view;
                recycleCircle((UserCircleView)view);
                bubblesLayout.draw(canvas);
                bubblesLayout.removeViewAt(c);
            }
        }
        bubblesLayout.removeAllViews();

        // Overlap checks in this fill compare only against circles placed in this fill.
        circlesAreas.clear();

        // Read at call time. A layout 0 wide or 0 high gives availableArea 0, so the loop places
        // nothing and the else branch re-enables the button.
        final float width = bubblesLayout.getWidth();
        final float height = bubblesLayout.getHeight();
        // Centers stay 100dp in from each edge: cx lies in [padding, width - padding) when width
        // is more than twice padding, and cy likewise for height.
        final int padding = ChameleonActivity.convertFromDipToPixels(100);

        // Both start indices are random in 0..size-2, from Math.random() times size-1 truncated.
        // The loop increments before use, so the first name comes from 1..size-1 and the first
        // color from 1..8, each wrapping to 0 after its last index.
        int useNameIndex = (int) (Math.random() *(nameListArray.size()-1));
        int startColorIndex = (int) (Math.random()*(colorArray.length-1));
        int useColorIndex = startColorIndex;

        // i is the 1-based number of the next accepted circle, so after the loop circleCount
        // equals circlesToAnimate.size().
        int i = 1;
        AnimatorSet set = new AnimatorSet();
        ArrayList<Animator> circlesToAnimate = new ArrayList<Animator>();
        float areaUsedByCircles = 0;
        final float availableArea = (width * height);

        ArrayList<String> potentialUsers = null;

        // Matches are computed once per fill, and their order (exact match first, then shuffled
        // partial matches) is the order they are placed.
        if (userName != null && userName.length() > 0)
        {
            potentialUsers = getPotentialUsersFromList(userName);
        }

        UserCircleView userCircle;

        // potentialUsersIndex points at the next match to place. allPotentialsUsed turns true once
        // the last match is taken, and from then on names come only from the cycling list index.
        int potentialUsersIndex = 0;
        boolean allPotentialsUsed = false;
        // Keep placing circles until their combined area covers the layout
        while(areaUsedByCircles < availableArea)
        {
            final float cx = (float)(padding + Math.random() * (width - padding*2));
            final float cy = (float)(padding + Math.random() * (height - padding*2));
            useColorIndex++;
            if (useColorIndex > colorArray.length-1)
                useColorIndex = 0;

            String name = "";
            useNameIndex++;
            if (useNameIndex > nameListArray.size()-1) {
                useNameIndex = 0;
            }

            // With no query, or once every match is taken, names follow the list in file order
            // from the random start, upper-cased.
            if (allPotentialsUsed || userName == null || userName.length() <= 0)
            {
                name = nameListArray.get(useNameIndex).toUpperCase();
                userCircle = getNewCircle(cx,cy,getColor(useColorIndex),name);
            }
            else
            {
                // In this branch allPotentialsUsed is false and potentialUsers is non-null, so the
                // inner else runs only when the query matched nothing. getRandomNameNotInPotential
                // then returns the cycling list name in lower case, which is upper-cased here.
                if (potentialUsers != null && potentialUsers.size() > 0 && allPotentialsUsed == false) {
                    name = potentialUsers.get(potentialUsersIndex).toUpperCase();
                    potentialUsersIndex++;
                    if (potentialUsersIndex > potentialUsers.size()-1) {
                        allPotentialsUsed = true;
                    }
                }
                else {
                    name = getRandomNameNotInPotential(useNameIndex, potentialUsers).toUpperCase();
                }

                // True only for the circle built just after the first match is taken, when the
                // index has moved from 0 to 1, so that circle gets font size 28 and the rest pass
                // -1. circlesAreas is empty at that point, so this first circle is never rejected,
                // and an exact match, when there is one, always appears.
                if (potentialUsersIndex - 1 == 0) {
                    userCircle = getNewCircle(cx, cy, getColor(useColorIndex), name, 28.0f);
                }
                else {
                    userCircle = getNewCircle(cx,cy,getColor(useColorIndex),name);
                }
            }

            float radius = userCircle.getRadius();
            Rect circleRectArea = new Rect();
            float div = 1.3f;
            // The stored square is smaller than the circle's bounding box, with a half-side of
            // radius/1.3 truncated to int. A radius of 65 gives a half-side near 50, so a square
            // of about 100 by 100.
            circleRectArea.set((int)(cx-(radius/div)), (int)(cy-(radius/div)), (int)(cx+(radius/div)), (int)(cy+(radius/div)));

            // Every candidate adds its area, accepted or not, so the number of tries depends on
            // layout size, not on how many circles fit. On a 1000 by 800 layout, squares of 100 by
            // 100 stop the loop after about 80 candidates.
            areaUsedByCircles += (circleRectArea.width() * circleRectArea.height());
            if (!isCircleConflicting(circleRectArea))
            {
                // Index 0 puts each new circle first in drawing order, beneath the circles already
                // added.
                bubblesLayout.addView(userCircle, 0);

                addToAreaRectArray(circleRectArea);

                // Each fade runs 250 to 799 ms (250 plus a random part below 550, truncated), from
                // the circle's current alpha to 1.
                ObjectAnimator anim = getCirclesAlphaAnimator(userCircle, 1.0f, (int)(250 + (Math.random() * 550)));
                circlesToAnimate.add(anim);

                // Count, read by animListener to tell when the last fade has ended.
                circleCount = i;

                i++;
            }
        }

        if (circlesToAnimate.size() > 0) {
            // Reversed so the last circle placed fades in first. playSequentially starts each fade
            // when the previous one ends, which gives animListener one end per circle.
            Collections.reverse(circlesToAnimate);
            set.playSequentially(circlesToAnimate);
            set.start();
            circlesAnimatorSet = set;
        }
        else {
            refreshButton.setEnabled(true);
            refreshButton.setAlpha(0.6f);
        }

    }

    /**
     * Reuses the oldest pooled circle, creating a new one only when the pool is empty.
     */
    protected UserCircleView getCircle()
    {
        UserCircleView ret = null;
        if (circlesPool.size() == 0)
        {
            UserCircleView uv = new UserCircleView(getContext());
            ret = uv;
        }
        else
        {
            ret = circlesPool.remove(0);
        }
        return ret;
    }

    /**
     * Zero alpha makes a reused circle start invisible, so its fade animator runs from 0 to 1.
     */
    protected void recycleCircle(UserCircleView circle)
    {
        circle.setAlpha(0.0f);
        circlesPool.add(circle);
    }

    /**
     * Scans every stored area with no early exit. Rect.intersects treats rectangles that only
     * share an edge as not intersecting, so squares may touch.
     */
    protected boolean isCircleConflicting(Rect circleRectArea)
    {
        boolean ret = false;
        for (int i=0; i < circlesAreas.size(); i++)
        {
            if (Rect.intersects(circlesAreas.get(i), circleRectArea))
                ret = true;
        }
        return ret;
    }

    /**
     * Appends without merging, so circlesAreas holds one entry per accepted circle.
     */
    protected void addToAreaRectArray(Rect userCircleArea)
    {
        circlesAreas.add(userCircleArea);
    }

    /**
     * Passes -1 as the font size; the overload below takes an explicit size.
     */
    protected UserCircleView getNewCircle(float cx, float cy, int strokeColor, String userName)
    {
        UserCircleView userCircle = getCircle();
        userCircle.setCircleParams(cx,cy,strokeColor,userName,-1.0f);
        return userCircle;
    }

    protected UserCircleView getNewCircle(float cx, float cy, int strokeColor, String userName, float fontSize)
    {
        UserCircleView userCircle = getCircle();
        userCircle.setCircleParams(cx,cy,strokeColor,userName,fontSize);
        return userCircle;
    }

    /**
     * The order matters as the cycle order: consecutive circles get neighbouring entries of this
     * array.
     */
    protected void initColors()
    {
        colorArray = new int[9];

        int red = Color.rgb(226, 53, 21);
        int orange = Color.rgb(220, 183, 43);
        int lightBlue = Color.rgb(21, 159, 226);
        int cyan = Color.rgb(24, 214, 212);
        int blue = Color.rgb(13, 139, 233);
        int purple = Color.rgb(178, 42, 198);
        int lime = Color.rgb(183, 240, 56);
        int yellow = Color.rgb(227, 216, 44);
        int pink = Color.rgb(206, 74, 91);

        colorArray[0] = red;
        colorArray[1] = orange;
        colorArray[2] = lightBlue;
        colorArray[3] = cyan;
        colorArray[4] = blue;
        colorArray[5] = purple;
        colorArray[6] = lime;
        colorArray[7] = yellow;
        colorArray[8] = pink;
    }

    /**
     * No bounds check is done here; callers keep the index in 0..8 by wrapping it.
     */
    protected int getColor(int index)
    {
        return colorArray[index];
    }

    /**
     * Rebuilds nameListArray from the raw resource with one trimmed entry per line, so blank lines
     * become empty names. A read error is swallowed, keeping whatever lines were already read, and
     * createTitle still runs with that count.
     */
    public void readStringFromResource()
    {
        nameListArray = new ArrayList<String>();
        final StringBuilder contents = new StringBuilder();
        final String sep = System.getProperty("line.separator");

        try {
            final InputStream is = getResources().openRawResource(R.raw.shoutouts_users);
            final BufferedReader input = new BufferedReader(new InputStreamReader(is), 8192);

            try {
                String line = null;
                while (( line = input.readLine()) != null)
                {
                    nameListArray.add(line.trim());
                    contents.append(line);
                    contents.append(sep);
                }
            }
            finally {
                // finally closes the reader, and with it the resource stream, even if readLine
                // throws.
                input.close();
            }
        }
        catch (FileNotFoundException e) {

        }
        catch (IOException e) {

        }

        createTitle();
    }

    /**
     * Builds "prefix count suffix" and styles only the count bold and green. A 7-character prefix
     * and 1234 names give spans from index 8 up to 12, which skips the space at index 7.
     */
    protected void createTitle()
    {
        final int userCount = nameListArray.size();

        StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        String greenNumber = Integer.toString(userCount);
        String titlePrefix = Resources.getString(getContext(), R.string.shoutouts_header_pre_count_text);
        String titleSuffix = Resources.getString(getContext(), R.string.shoutouts_header_post_count_text);
        String fullSentence = titlePrefix + " " + greenNumber + " " + titleSuffix;

        Spannable WordtoSpan = new SpannableString(fullSentence);
        int start = titlePrefix.length()+1;
        int end = titlePrefix.length()+greenNumber.length()+1;
        WordtoSpan.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the count bold
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.rgb(135,197,67)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set text color

        title.setText(WordtoSpan);
    }

    protected void createNamesArray()
    {
        readStringFromResource();
    }

    /**
     * Every label gets 0.7 alpha and may wrap over several lines. bold picks the light face and
     * otherwise the thin face; neither is a bold typeface.
     */
    protected TextView getStyledTextView(float fontSize, int fontColor, boolean bold)
    {
        TextView label = new TextView(getContext());
        label.setTextSize(fontSize);
        label.setTextColor(fontColor);
        label.setAlpha(0.7f);

        Typeface face = null;
        if (bold)
            face = Typefaces.get("roboto/roboto-light.ttf", getContext());
        else
            face = Typefaces.get("roboto/roboto-thin.ttf", getContext());

        label.setTypeface(face);
        label.setSingleLine(false);
        return label;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * In the shown caller it runs only with an empty potentialUsers, returning the list name at
     * useNameIndex in lower case. With a non-empty list it instead keeps drawing random names
     * until one equals, ignoring case, some entry of potentialUsers, and returns that one.
     */
    protected String getRandomNameNotInPotential(int useNameIndex, ArrayList<String> potentialUsers)
    {
        String newRandomName = "";

        String currentName = nameListArray.get(useNameIndex).toLowerCase();
        boolean userExistInPotential = false;
        if (potentialUsers != null && potentialUsers.size() > 0) {
            while(userExistInPotential == false)
            {
                userExistInPotential = false;
                newRandomName = nameListArray.get((int) (Math.random() * (nameListArray.size() - 1))).toLowerCase();
                for (int i = 0; i < potentialUsers.size(); i++)
                {
                    if (potentialUsers.get(i).compareToIgnoreCase(newRandomName) == 0)
                    {
                        userExistInPotential = true;
                        break;
                    }
                }
            }
        }
        else {
            newRandomName = currentName;
        }

        return newRandomName;
    }

    /**
     * Case-insensitive search: an entry equal to name becomes foundUser, and any other entry
     * containing it is added upper-cased. The query "an" over Anna, Dan and an gives "an" followed
     * by ANNA and DAN in shuffled order. If several entries equal the query, only the last one is
     * kept, and no match at all gives an empty list.
     */
    protected ArrayList<String> getPotentialUsersFromList(String name)
    {
        // This local shadows the field of the same name, so the field is left unchanged.
        String foundUser = "";
        ArrayList<String> potentialNames = new ArrayList<String>();
        for (int i=0; i < nameListArray.size(); i++)
        {
            String currentName = nameListArray.get(i).toLowerCase();
            if (currentName.equalsIgnoreCase(name))
            {
                foundUser = currentName;
            }
            else if (currentName.startsWith(name.toLowerCase()) || (currentName.indexOf(name.toLowerCase()) > -1))
            {
                potentialNames.add(currentName.toUpperCase());
            }
        }

        // The shuffle reorders partial matches on each fill; the exact match is put in front
        // afterwards, so it is not shuffled.
        Collections.shuffle(potentialNames);

        // An exact match is always shown first
        if (foundUser.length() > 0)
        {
            potentialNames.add(0, foundUser);
        }

        return potentialNames;
    }

    /**
     * Refills only when hardKeyboardHidden is neither NO nor YES, which leaves
     * HARDKEYBOARDHIDDEN_UNDEFINED, using the foundUser field as the query.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if ((newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO && newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES))
        {
            createRandomBubbles(foundUser);
        }
    }

    /**
     * Copies each frame's animated value onto the target circle's alpha. The casts hold because
     * getCirclesAlphaAnimator attaches this listener only to float animators targeting a
     * UserCircleView.
     */
    protected ObjectAnimator.AnimatorUpdateListener updateAlphaListener = new ObjectAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            ObjectAnimator anim = (ObjectAnimator)animation;
            UserCircleView currentCircle = (UserCircleView)anim.getTarget();

            float newAlpha = (Float)animation.getAnimatedValue();
            currentCircle.setAlpha(newAlpha);
        }
    };

    /**
     * Shared by every fade animator; only onAnimationEnd does any work.
     */
    protected Animator.AnimatorListener animListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Re-enable the refresh button once every circle has faded in
            currentCircleId++;
            // One end arrives per circle, as they play one after another. The button comes back
            // only after circleCount ends, and both counters reset for the next fill. The counters
            // belong to this instance.
            if (currentCircleId >= circleCount)
            {
                refreshButton.setEnabled(true);
                refreshButton.setAlpha(0.6f);
                currentCircleId = 0;
                circleCount = 0;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Builds a decelerating fade from the view's alpha at creation time to newAlpha, so a pooled
     * circle at 0 fades from 0 to 1. setFloatValues replaces the single value passed to ofFloat
     * with this start and end pair.
     */
    protected ObjectAnimator getCirclesAlphaAnimator(UserCircleView view, float newAlpha, int duration)
    {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", new float[] {newAlpha});
        anim.setTarget(view);
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        float prevAlpha = view.getAlpha();
        anim.setFloatValues(prevAlpha, newAlpha);

        anim.addUpdateListener(updateAlphaListener);
        anim.addListener(animListener);

        return anim;
    }

    /**
     * Detaches the children of the containers it still holds and drops the view references,
     * checking for null each container whose removeAllViews it calls.
     */
    public void destroy()
    {
        searchField = null;
        searchButton = null;
        if (searchContainer != null)
        {
            searchContainer.removeAllViews();
            searchContainer = null;
        }

        if (searchWrapper != null)
        {
            searchWrapper.removeAllViews();
            searchWrapper = null;
        }

        setToCurrentLocationButton = null;

        if (bubblesLayout != null)
        {
            bubblesLayout.removeAllViews();
            bubblesLayout = null;
        }

        if (bubblesWrapper != null) {
            bubblesWrapper.removeAllViews();
            bubblesWrapper = null;
        }

        title = null;
        // Nulls this instance's button.
        refreshButton = null;
    }

    /**
     * Starts a fill with no query. createRandomBubbles sizes the fill from the layout's current
     * width and height, so the result depends on the size the layout has when this callback
     * arrives.
     */
    @Override
    public void onBubblesLayoutReady()
    {
        createRandomBubbles(null);
    }
}
