/*
 * Models a launcher folder that holds launchable apps and shortcuts, draws its icon and tells
 * observers when it changes. A folder can be linked to another folder. While linked, getApps, add,
 * addAt, remove and the title and label methods forward to that folder, and a stored link id is
 * resolved lazily through LaunchableCatalogue. Changes go out on two channels: the single Listener
 * gets onAppsChanged, and the StateChangeableListItemListener list gets onStateChanged. The folder
 * also registers itself on its member items and on the folder it links to, so a change there marks
 * its icon for redraw and is passed on. The drawn icon is cached per instance, while the
 * background and badge bitmaps are static, decoded once and shared by all instances.
 */
package com.garvivex.android.chameleon.launchable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.ShortcutInstance;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.IconGrid.StateChangeableListItem;
import com.garvivex.android.chameleon.views.drawer.IconGrid.StateChangeableListItemListener;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView;
import com.garvivex.android.chameleon.views.launcher.LinkedFolderToggleView;
import com.garvivex.android.utils.RectUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Two roles meet here: a folder with a non-empty parentid reports isParent, and a folder whose
 * linkedto is set reads and writes its contents through that folder instead of its own apps list.
 */
public class LaunchableFolder implements Launchable, StateChangeableListItem, StateChangeableListItemListener {

    public static final String TAG = "ChameleonDebug.LaunchableAppFolderInfo";

    /**
     * Called with the folder after a notified change to its contents or title, after a member item
     * changes state, and once more from destroy after the list is cleared.
     */
    public static interface Listener{
        void onAppsChanged(LaunchableFolder app);
    }

    /**
     * Padding is given for a 144-pixel icon and scaled to the real size in
     * getRectInSquareForAppAt: a 144-pixel icon gets 12, a 72-pixel icon gets 6.
     */
    private static final float DEFAULT_FOLDER_ICON_SIZE = 144;
    private static final float APP_ICON_PADDING = 12;
    public static final int APP_ICON_SPACING_DIP = 4;
    /**
     * Starts at 0 and is public and writable; the square layout adds it once between neighbouring
     * grid cells, so at 0 the cells touch.
     */
    public static int APP_ICON_SPACING = 0;

    private Context context;

    /**
     * These bitmaps are loaded on first use and then shared by every folder for the life of the
     * process; whichever method decodes one first decides the bitmap all later callers get.
     */
    private static Bitmap folderIcon = null;
    public static Bitmap FOLDER_BG = null;
    public static Bitmap FOLDER_BG_SELECTED = null;
    public static Bitmap LINKED_FOLDER_ICON = null;

    public static class FolderIconLayout{
        public FolderIconLayout(Rect background, Rect img_1, Rect img_2, Rect img_3, Rect linked_icon){
            this.background = background;
            this.img_1 = img_1;
            this.img_2 = img_2;
            this.img_3 = img_3;
            this.linked_icon = linked_icon;
        }
        public Rect background;
        public Rect img_1;
        public Rect img_2;
        public Rect img_3;
        public Rect linked_icon;
    }

    /**
     * Both backgrounds are decoded even though only one is returned, so that getSizedIcon and
     * getFolderIconLayout can rely on FOLDER_BG_SELECTED afterwards; the selected image is chosen
     * while the folder is open.
     */
    public Bitmap getFolderBackgroundImage(){
        if(FOLDER_BG == null){
            FOLDER_BG = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_background_default);
        }
        if(FOLDER_BG_SELECTED == null){
            FOLDER_BG_SELECTED = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_background_selected);
        }
        return isOpen() ? FOLDER_BG_SELECTED : FOLDER_BG;
    }

    /**
     * Returns null for a folder that is neither a parent nor linked, so callers must treat null as
     * "no badge". This path decodes the badge unscaled, while getFolderIconLayout scales it to the
     * toggle view's suggested size, so the badge's pixel size depends on which of the two runs
     * first.
     */
    public Bitmap getLinkedFolderImage(){
        Bitmap r = null;
        boolean is_linked_or_parent = isParent() || isLinked();
        if(is_linked_or_parent){
            if(LINKED_FOLDER_ICON == null){
                LINKED_FOLDER_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.linked_folder);
            }
            r = LINKED_FOLDER_ICON;
        }
        return r;
    }

    /**
     * Works out where the folder background, three preview icons and the link badge go inside
     * size_rect. The background takes the selected image's proportions, and every other rect is
     * derived from it, so the layout scales with size_rect.
     */
    public static FolderIconLayout getFolderIconLayout(Context context, Rect size_rect){
        if(FOLDER_BG == null){
            FOLDER_BG = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_background_default);
        }
        if(FOLDER_BG_SELECTED == null){
            FOLDER_BG_SELECTED = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_background_selected);
        }

        if(LINKED_FOLDER_ICON == null){
            LINKED_FOLDER_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.linked_folder);
            // The badge is scaled only once, when first decoded here, against a square of
            // LinkedFolderToggleView.SUGGESTED_SIZE on each side; later calls reuse that scaled
            // bitmap.
            Rect targetRect = new Rect(0,0,LinkedFolderToggleView.SUGGESTED_SIZE,LinkedFolderToggleView.SUGGESTED_SIZE);
            Rect sourceRect = new Rect(0,0,LINKED_FOLDER_ICON.getWidth(),LINKED_FOLDER_ICON.getHeight());
            Rect bitmapRect = RectUtils.getRectThatFitsInside(targetRect, sourceRect);
            LINKED_FOLDER_ICON = Bitmap.createScaledBitmap(LINKED_FOLDER_ICON, bitmapRect.width(), bitmapRect.height(), true);
        }

        Rect background_rect = RectUtils.getRectThatFitsInside(size_rect, new Rect(0,0,FOLDER_BG_SELECTED.getWidth(),FOLDER_BG_SELECTED.getHeight()));
        // The main preview is a square of 65% of the background width, centred over it; with a
        // background 200 wide the square is (int)(200 * 0.65f) = 130 on each side.
        Rect item_1_rect = RectUtils.getCenteredRectOver(background_rect, new Rect(0,0, (int)(background_rect.width() * 0.65f), (int)(background_rect.width() * 0.65f)));
        Rect item_2_rect = new Rect(RectUtils.getScaledRect(item_1_rect, .6f));
        // The second preview is item 1 scaled by 0.6 and moved left by 65% of its own width. The
        // third is scaled by 0.65 and moved right the same way, so the two flank the centre icon.
        item_2_rect.offset(-(int)(item_2_rect.width() * 0.65),0);

        Rect item_3_rect = new Rect(RectUtils.getScaledRect(item_1_rect, .65f));
        item_3_rect.offset((int)(item_3_rect.width() * 0.65),0);

        // The badge is fitted within the background and then aligned to its bottom edge.
        Rect linked_icon_rect = RectUtils.getRectThatFitsInside(background_rect, new Rect(0,0,LINKED_FOLDER_ICON.getWidth(),LINKED_FOLDER_ICON.getHeight()), false);
        linked_icon_rect = RectUtils.alignToBottom(background_rect, linked_icon_rect);

        return new FolderIconLayout(background_rect, item_1_rect, item_2_rect, item_3_rect, linked_icon_rect);
    }

    private ArrayList<StateChangeableListItemListener> state_change_listeners;

    /**
     * The generic folder glyph is scaled once to LaunchableAppShelfView.ICON_DRAW_SIZE square and
     * cached for all instances.
     */
    public static Bitmap getFolderIcon(){
        if(folderIcon == null){
            folderIcon = Bitmap.createScaledBitmap(Resources.getBitmap(R.drawable.folder_icon), LaunchableAppShelfView.ICON_DRAW_SIZE, LaunchableAppShelfView.ICON_DRAW_SIZE, true);
        }
        return folderIcon;
    }

    /**
     * The list is created on first use. A listener already present is not added again, so each
     * listener is called once per dispatch however often it registers.
     */
    @Override
    public void addStateChangeListener(StateChangeableListItemListener value) {
        Log.d(TAG,"Folder State Change:add listener:"+value+":"+this);
        if(state_change_listeners == null){
            state_change_listeners = new ArrayList<StateChangeableListItemListener>();
        }
        if(!state_change_listeners.contains(value)){
            state_change_listeners.add(value);
        }
    }

    /**
     * A no-op if nothing was ever registered or the listener is absent.
     */
    @Override
    public void removeStateChangeListener(StateChangeableListItemListener value) {
        if(state_change_listeners != null && state_change_listeners.contains(value)){
            state_change_listeners.remove(value);
        }
    }

    public void removeAllStateChangeListeners(){
        if(state_change_listeners != null){
            state_change_listeners.clear();
        }
    }

    /**
     * Notifies every registered state listener with this folder; called after open/close, link
     * changes and any apps change.
     */
    protected void dispatchOnStateChanged(){
        if(state_change_listeners != null){
            try{
                Log.d(TAG,"Folder State Change:updating listeners:"+isParent()+":"+this);
                // A copy is iterated so that listeners may add or remove themselves during the
                // callback without breaking the loop.
                ArrayList<StateChangeableListItemListener> ls = new ArrayList<StateChangeableListItemListener>(state_change_listeners);
                for(StateChangeableListItemListener listener : ls){
                    Log.d(TAG,"\tFolder State Change:updating listener:"+listener+":"+this);
                    listener.onStateChanged(this);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private Listener listener;

    private String title = "";
    /**
     * The folder's own contents, used only while it is not linked; when linked, getApps returns
     * the linked folder's list instead.
     */
    private ArrayList<LaunchableApp> apps = null;
    private Bitmap iconBitmap = null;
    private Paint iconPaint = null;
    /**
     * Starts true so the first getSizedIcon call always draws; invalidate and several state
     * changes set it again.
     */
    private boolean invalid = true;
    private int id = -1;
    private boolean isopen = false;
    /**
     * The size of the last drawn icon; a request for another size forces a redraw even while the
     * cache is valid.
     */
    private int previous_width = -1, previous_height = -1;

    /**
     * A listener that only marks this folder's icon for redraw, for code that wants an item change
     * to refresh the icon without sending notifications.
     */
    protected StateChangeableListItemListener list_item_listener = new StateChangeableListItemListener() {
        @Override
        public void onStateChanged(StateChangeableListItem item) {
            invalidate();
        }
    };

    public LaunchableFolder(Context context){
        this.context = context;
        init();
    }

    /**
     * Builds a folder from a stored AppFolder model. Component entries are resolved through the
     * catalogue and entries it does not know are skipped. Shortcut entries are wrapped and loaded
     * from disk, and entries of any other type are ignored. Each is added with notify false, so no
     * listener fires while the folder is being built.
     */
    public LaunchableFolder(Context context, AppFolder appFolder){
        this.context = context;
        init();

        Log.d(TAG, "XMLDeltaModelIO Folder: building info");
        LaunchableCatalogue appCatalogue = LaunchableCatalogue.get();
        if(appFolder != null && appFolder.getComponents() != null){
            Log.d(TAG, "XMLDeltaModelIO Folder: building info, adding components:"+appFolder.getComponents().size());
            for(int i=0; i<appFolder.getComponents().size(); i++){
                Object component = appFolder.getComponents().get(i);
                if(component instanceof ComponentName){
                    ComponentName u_component = (ComponentName)component;
                    LaunchableApp app = appCatalogue.findApplicationByComponentName(u_component);

                    Log.d(TAG, "XMLDeltaModelIO Folder: building info, adding component:"+app);

                    if(app != null){
                        add(app, false);
                    }
                }else if(component instanceof ShortcutInstance){
                    ShortcutInstance u_component = (ShortcutInstance)component;
                    LaunchableShortcutInstance app = new LaunchableShortcutInstance(u_component);
                    app.readFromDisk(context);
                    Log.d(TAG, "XMLDeltaModelIO Folder: adding shortcut:"+app.getName()+":"+app.getLaunchIntent());

                    if(app != null){
                        add(app, false);
                    }
                }
            }
        }
        // Id, title, parent id and link id are set only after the contents are added. Because
        // init_linked_id is still empty during the adds, isLinked is false and the components land
        // in this folder's own list instead of being forwarded.
        this.id = appFolder.getId();
        this.title = appFolder.getLabel();
        this.setParentId(appFolder.getParentId());

        // A non-empty linked id marks the folder as linked at once through isLinked, even if the
        // catalogue cannot yet return the target folder.
        if(!appFolder.getLinkedId().contentEquals("")){
            this.init_linked_id = appFolder.getLinkedId();
            attemptInitFolderLink();
        }
    }

    /**
     * Resolves the pending link id only while no linked folder is set. setParentFolder ignores
     * null, so if the catalogue has no folder for the id yet, the lookup is tried again on every
     * later forwarded call.
     */
    private void attemptInitFolderLink(){
        if(!init_linked_id.contentEquals("") && getParentFolder() == null){
            Log.d(TAG,"Folder State Change: building linked folder");
            makeFolderLinkTo(init_linked_id);
        }
    }

    private void init(){
        apps = new ArrayList<LaunchableApp>();
        iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Returns the plain AppFolder model, not a LaunchableFolder; a LaunchableFolder is built from
     * it with the two-argument constructor.
     */
    public static AppFolder fromJSON(JSONObject json){
        AppFolder folder = AppFolder.fromJSON(json);
        return folder;
    }

    @Override
    public JSONObject toJSON(){
        return AppFolder.toJSON(this);
    }

    @Override
    public Bitmap getSizedIcon(Context context, int width, int height, boolean usecache){
        Bitmap iconBitmap = null;
        if(invalid || !usecache || this.iconBitmap == null || (previous_width != width || previous_height != height)){
            previous_width = width;
            previous_height = height;
            // An existing bitmap of the right size is cleared and reused when caching is allowed;
            // otherwise a new ARGB bitmap is allocated, so callers that pass usecache false get a
            // fresh bitmap each time.
            if(this.iconBitmap != null && (this.iconBitmap.getWidth() == width && this.iconBitmap.getHeight() == height) && usecache){
                this.iconBitmap.eraseColor(Color.TRANSPARENT);
            }else{
                this.iconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas iconCanvas = new Canvas(this.iconBitmap);

            // Makes sure the shared selected background is loaded, using the context passed to
            // this call.
            if(FOLDER_BG_SELECTED == null){
                FOLDER_BG_SELECTED = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_background_selected);
            }

            LaunchableIconRenderer.renderBasicFolderIcon(context, iconCanvas, this, new Rect(0,0, width, height), false);
            invalid = false;
            iconBitmap = this.iconBitmap;
        }else{
            iconBitmap = this.iconBitmap;
        }
        return iconBitmap;
    }

    /**
     * Draws the glyph from getFolderIcon, stretched with filtering if its size differs, then each
     * app's icon at the rect from getRectForAppAt. With four or more apps that rect has zero size,
     * so only the first three apps show.
     */
    private void drawBoxFolderIcon(Canvas iconCanvas, Context context, int width, int height){
        Bitmap folderIcon = LaunchableFolder.getFolderIcon();
        if(width == folderIcon.getWidth() && height == folderIcon.getHeight()){
            iconCanvas.drawBitmap(folderIcon, 0, 0,null);
        }else {
            iconCanvas.drawBitmap(folderIcon, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        for(int i=0; i<apps.size(); i++){
            LaunchableApp app = apps.get(i);
            Rect iconRect = getRectForAppAt(i);
            Bitmap icon = app.getSizedIcon(context, iconRect.width(), iconRect.height(), true);
            iconCanvas.drawBitmap(icon, null, iconRect, iconPaint);
        }
    }

    /**
     * Builds the circle from width alone: the height argument is not used, and both the centre and
     * the radius come from width / 2. The radius is 2 pixels less than half the width and the
     * centre is moved 1 pixel right and down, so the 3-pixel stroke stays inside the canvas.
     */
    public static void drawFolderCircleBackround(Canvas iconCanvas, Context context, int width, int height){
        //create a circle
        Path circle_path = new Path();
        int width_half = width / 2;
        int height_half = width / 2;
        circle_path.addCircle(width_half+1, height_half+1, width_half-2, Path.Direction.CW);

        //setup gradient circular path
        Paint circle_path_paint_fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle_path_paint_fill.setStyle(Paint.Style.FILL);
        PointF center_point = new PointF();
        center_point.x = width * .5f;
        center_point.y = width * .5f;
        // The ARGB colours share one hue with alpha 0x00, 0x00, 0x44 and 0x88 at the positions 0,
        // 0.4, 0.8 and 1. The inner 40% of the radius is fully clear and the fill darkens toward
        // the rim.
        int[] colours = new int[]{0x0033B5E5, 0x0033B5E5,0x4433B5E5,0x8833B5E5};
        float[] positions = new float[]{0,.4f,.8f,1};
        RadialGradient gradient = new RadialGradient(center_point.x , center_point.y , width_half, colours, positions, Shader.TileMode.CLAMP);
        circle_path_paint_fill.setShader(gradient);

        //setup plain stroke path
        Paint circle_path_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle_path_paint.setStyle(Paint.Style.STROKE);
        circle_path_paint.setStrokeWidth(3);
        circle_path_paint.setColor(0xFFFFFFFF);

        //draw the paths to a canvas
        iconCanvas.drawPath(circle_path, circle_path_paint_fill);
        iconCanvas.drawPath(circle_path, circle_path_paint);
    }

    private String init_linked_id = "";

    /**
     * A linked folder shows the linked folder's title, or its own stored title while the link is
     * unresolved. An unlinked folder with an empty title and at least one app gets the
     * untitled_folder string formatted with the first app's label.
     */
    public String getTitle() {
        if(isLinked()){
            attemptInitFolderLink();
            if(getParentFolder() != null){
                return getParentFolder().getTitle();
            }
        }else if(apps.size() > 0 && title.contentEquals("")){
            return String.format(context.getResources().getString(R.string.untitled_folder), apps.get(0).getLabel());
        }
        return title;
    }

    public void setTitle(String value){
        this.setTitle(value, true);
    }

    /**
     * On a linked folder the new title goes to the linked folder, always with notify true whatever
     * was passed; this folder's own title is left unchanged.
     */
    public void setTitle(String value, boolean notify) {
        if(isLinked()){
            attemptInitFolderLink();
            if(getParentFolder() != null) {
                getParentFolder().setTitle(value, true);
            }
        }else{
            this.title = value;
            invalidate();
            if(notify){
                dispatchOnAppsChanged();
            }
        }
    }

    /**
     * Unlike getTitle, a linked folder whose link is unresolved returns an empty string here, not
     * its stored title.
     */
    @Override
    public String getLabel() {
        String r = "";
        if(isLinked()){
            attemptInitFolderLink();
            if(getParentFolder() != null) {
                return getParentFolder().getLabel();
            }
        }else{
            r = getTitle();
        }
        return r;
    }

    public void invalidate(){
        invalid = true;
    }

    public int getId(){
        return id;
    }

    public void setId(int value){
        this.id = value;
    }

    /**
     * Membership uses ArrayList.indexOf and therefore the apps' equals; a folder whose contents
     * are unavailable (linked but unresolved) reports false.
     */
    public boolean containsApp(LaunchableApp value){
        boolean r = false;
        if(getApps() != null) {
            if (getApps().indexOf(value) > -1) {
                r = true;
            } else {
                r = false;
            }
        }

        return r;
    }

    /**
     * An item that is not a LaunchableApp throws on the cast, which is caught, so the result is
     * false.
     */
    public boolean containsListItem(IconGrid.ListItem value){
        boolean r = false;
        try{
            LaunchableApp app = (LaunchableApp)value;
            if(app != null){
                r = containsApp(app);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return r;
    }

    public void add(LaunchableApp value){
        add(value, true);
    }

    /**
     * Null and duplicates (by equals) are ignored. On a linked folder the app is forwarded through
     * the one-argument add, so the linked folder always notifies even when notify is false.
     */
    public void add(LaunchableApp value, boolean notify){
        Log.d(TAG,"Folder:add");
        if(value != null) {
            if(isLinked()){
                Log.d(TAG,"Folder:pass to parent");
                attemptInitFolderLink();
                if(getParentFolder() != null) {
                    getParentFolder().add(value);
                }
            }else if(apps != null && apps.indexOf(value) == -1) {
                Log.d(TAG,"Folder:actually adding app:"+value);
                apps.add(value);
                // Registering on a state-changeable member means its changes call onStateChanged
                // here, which redraws the icon and sends notifications.
                if(value instanceof StateChangeableListItem){
                    ((StateChangeableListItem)value).addStateChangeListener(this);
                }
                invalidate();
                if(notify){
                    dispatchOnAppsChanged();
                }
            }
        }
    }

    /**
     * Same rules as add, except that null is not filtered and listeners are always notified. A
     * position at or past the end appends.
     */
    public void addAt(LaunchableApp value, int position){
        Log.d(TAG,"Folder:add at");
        if(isLinked()){
            Log.d(TAG,"Folder:pass to parent");
            attemptInitFolderLink();
            if(getParentFolder() != null) {
                getParentFolder().addAt(value, position);
            }
        }else if(apps.indexOf(value) == -1) {
            if (position >= apps.size()) {
                apps.add(value);
            } else {
                apps.add(position, value);
            }
            if(value instanceof StateChangeableListItem){
                ((StateChangeableListItem)value).addStateChangeListener(this);
            }
            invalidate();
            dispatchOnAppsChanged();
        }
    }

    /**
     * Removes by equals and detaches this folder as a listener from the item, so the item's later
     * changes no longer reach this folder.
     */
    public void remove(LaunchableApp value){
        if(isLinked()){
            attemptInitFolderLink();
            Log.d(TAG,"Folder State Change: remove: pass to parent:"+this);
            if(getParentFolder() != null) {
                getParentFolder().remove(value);
            }
        }else if(apps.indexOf(value) != -1){
            apps.remove(value);
            Log.d(TAG,"Folder Remove:"+value);
            if(value instanceof StateChangeableListItem){
                ((StateChangeableListItem)value).removeStateChangeListener(this);
            }
            invalidate();
            dispatchOnAppsChanged();
        }
    }

    public void setListener(Listener value) {
        this.listener = value;
    }

    /**
     * Only a real change redraws and notifies, and the open state decides which background
     * getFolderBackgroundImage returns.
     */
    public void setIsOpen(boolean value){
        if(value != isopen){
            isopen = value;
            invalid = true;
            dispatchOnStateChanged();
        }
    }

    public boolean isOpen(){
        return isopen;
    }

    /**
     * Returns the only app when the folder holds exactly one, so the caller can swap the folder
     * for it; returns null otherwise.
     */
    public LaunchableApp shouldReplaceWith(){
        LaunchableApp r = null;
        ArrayList<LaunchableApp> apps = getApps();
        if(apps != null && apps.size() == 1){
            r = apps.get(0);
        }
        return r;
    }

    /**
     * Iterates a copy because remove changes the live list. Shortcut instances are always kept,
     * and only apps the catalogue no longer has are dropped. On a linked folder the removals go to
     * the linked folder.
     */
    public void rectifyContentsFromCatalogChange(LaunchableCatalogue catalog){
        ArrayList<LaunchableApp> apps = new ArrayList<LaunchableApp>(getApps());
        for(LaunchableApp app : apps){
            if(!(app instanceof LaunchableShortcutInstance) && !catalog.applicationExists(app)){
                remove(app);
            }
        }
    }

    /**
     * A linked folder whose link cannot be resolved yields null contents and so counts as empty.
     */
    public boolean isEmpty(){
        ArrayList<LaunchableApp> apps = getApps();
        return (apps == null || apps.size() == 0);
    }

    /**
     * Returns the live list, not a copy, so callers can see later changes; null when linked but
     * unresolved.
     */
    public ArrayList<LaunchableApp> getApps(){
        ArrayList<LaunchableApp> r = null;
        if(isLinked()){
            attemptInitFolderLink();

            if(getParentFolder() != null){
                r = getParentFolder().getApps();
            }
        }else{
            r = apps;
        }
        return r;
    }

    /**
     * An app not in the folder gets an empty Rect instead of a position.
     */
    public Rect getRectForApp(LaunchableApp appInfo){
        int index = getApps().indexOf(appInfo);
        return index > -1 ? getRectForAppAt(index) : new Rect();
    }

    public Rect getRectForAppAt(int position){
        return getRectInCircForAppAt(position);
    }

    /**
     * Lays the apps out on a square grid inside the padded icon. With 144-pixel sizing and spacing
     * 0, padding is 12 and the inner area 120. Five apps give gridSize ceil(sqrt(5)) = 3 and cells
     * of round(120/3) = 40, so position 4 sits in column 1, row 1, at left 52, top 52.
     */
    private Rect getRectInSquareForAppAt(int position){
        Rect rect = new Rect();
        int folderIconSize = iconBitmap != null ? iconBitmap.getWidth() : LaunchableAppShelfView.ICON_DRAW_SIZE;
        int iconPadding = Math.round(APP_ICON_PADDING * (folderIconSize/DEFAULT_FOLDER_ICON_SIZE));
        folderIconSize -= (iconPadding * 2);
        // The grid is never smaller than 2 by 2, so one app takes a quarter of the area rather
        // than all of it.
        int gridSize = (int)Math.ceil(Math.sqrt(apps.size()));
        gridSize = Math.max(2, gridSize);
        int spaces = gridSize-1;
        int spaceDistance = (spaces * APP_ICON_SPACING);
        int appIconSize = Math.round((float)(folderIconSize - spaceDistance)/gridSize);

        Point gridPosition = new Point();

        // Columns wrap with position % gridSize, and rows come from integer division.
        gridPosition.x = position == 0 ? 0 : position % gridSize;
        gridPosition.y = position / gridSize;

        rect.left =  (gridPosition.x * appIconSize) + iconPadding + (gridPosition.x * APP_ICON_SPACING);
        rect.right = rect.left + appIconSize;
        rect.top = (gridPosition.y * appIconSize) + iconPadding + (gridPosition.y * APP_ICON_SPACING);
        rect.bottom = rect.top + appIconSize;

        // With one or two apps only the top row is used, so the rect is moved down by half the
        // unused height. Two apps on a 120 area have cells of 60, and the shift is round((120 -
        // 60) * 0.5) = 30.
        if(apps.size() <= 2){
            int offsetY = Math.round((folderIconSize - appIconSize) * .5f);
            rect.offset(0, offsetY);
        }

        return rect;
    }

    /**
     * Places up to three apps on a diagonal in an ICON_DRAW_SIZE square. The first app is the
     * largest, toward the lower left, and each later one is smaller and further up and right. With
     * size 100 and three apps, the last one (size step 0) is 35 square at (58,8) and the first
     * (size step 2) is 68 square at (-1,35).
     */
    private Rect getRectInCircForAppAt(int position){
        Rect rect = new Rect();

        if(apps.size() <= 3){
            int app_count = apps.size();
            int width = LaunchableAppShelfView.ICON_DRAW_SIZE;
            int height = LaunchableAppShelfView.ICON_DRAW_SIZE;
            for(int i=app_count-1; i>=0; i--){
                if(i == position){
                    LaunchableApp app = apps.get(i);
                    //determine size and location of icons
                    int rect_box_size = width;
                    float min_size = .35f;
                    float max_size = .85f;
                    float size_increment = (max_size - min_size) / app_count;

                    int start_x = (int)(width * .75f);
                    int end_x = (int)(width * .11f);
                    // Both operands are int, so the step is truncated before becoming a float:
                    // with size 100 and three apps, (11 - 75) / 3 gives -21, not -21.33. The y
                    // step is 66 / 3 = 22.
                    float x_increment = (end_x - start_x) / app_count;

                    int start_y = (int)(height * .25f);
                    int end_y = (int)(height * .91f);
                    float y_increment = (end_y - start_y) / app_count;

                    // The last app has step 0 and gets the minimum size at the start point; each
                    // earlier app is one step bigger and further along.
                    int size_step = (app_count-1) - i;
                    int use_size = (int)(rect_box_size * (min_size + (size_step * size_increment)));
                    int use_x = (int)(start_x + (size_step * x_increment)) - (use_size / 2);
                    int use_y = (int)(start_y + (size_step * y_increment)) - (use_size / 2);

                    rect = new Rect(use_x, use_y, use_x + use_size, use_y + use_size);

                    break;
                }
            }
            return rect;
        }else {
            // With four or more apps every position gets a zero-size rect at the centre of the
            // icon.
            int folderIconSize = LaunchableAppShelfView.ICON_DRAW_SIZE;
            int mid_pos = folderIconSize / 2;
            int target_size = 0;
            int offsetX = 0;
            int offsetY = 0;

            rect.left = mid_pos + offsetX;
            rect.right = rect.left + target_size;
            rect.top = mid_pos + offsetY;
            rect.bottom = rect.top + target_size;

            Log.d(TAG,"Anim Rect init:"+folderIconSize+":"+target_size);
            Log.d(TAG,"Anim Rect:"+rect.left+":"+rect.top+":"+rect.right+":"+rect.bottom);

            return rect;
        }
    }

    /**
     * Overloads rather than overrides Object.equals, so ArrayList.indexOf and contains do not call
     * it. Two folders match when their labels are equal, they hold the same number of apps and
     * every app here is found in the other. Since add rejects duplicates, that amounts to equal
     * sets.
     */
    public boolean equals(IconGrid.ListItem item) {
        boolean r = false;
        if(item != null){
            if(item == this){
                r = true;
            }else if(item instanceof LaunchableFolder){
                LaunchableFolder folder = (LaunchableFolder)item;
                if(folder.getLabel().equals(getLabel())){
                    if(folder.getApps().size() == getApps().size()){
                        r = true;
                        for(LaunchableApp app : getApps()){
                            if(folder.getApps().indexOf(app) == -1){
                                r = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return r;
    }

    /**
     * Unhooks from every member and clears the list. Listeners are notified before they are
     * dropped, so they see the folder empty. It then stops listening to the linked folder and
     * forgets it and the Listener.
     */
    public void destroy(){
        Log.d(TAG,"Folder State Change:destroy:"+this);
        for(LaunchableApp app : apps){
            if(app instanceof StateChangeableListItem){
                ((StateChangeableListItem)app).removeStateChangeListener(this);
            }
        }
        apps.clear();
        dispatchOnAppsChanged();
        if(linkedto != null) {
            linkedto.removeStateChangeListener(this);
        }
        removeAllStateChangeListeners();
        linkedto = null;
        listener = null;
    }

    /**
     * The single Listener is always called before the state listeners.
     */
    private void dispatchOnAppsChanged(){
        if(listener != null){
            listener.onAppsChanged(this);
        }

        dispatchOnStateChanged();
    }

    private boolean islinked = false;
    private String parentid = "";

    /**
     * link(true) asks the catalogue to create a new folder from this one and links to it.
     * link(false) breaks the link and copies the linked folder's contents back into this one. The
     * flag is written last, after those calls.
     */
    public void link(boolean link){
        invalid = true;
        if(link){
            createFolderLink();

        }else{
            destroyFolderLink();
        }
        this.islinked = link;
    }

    /**
     * A pending link id counts as linked before the target folder has been found.
     */
    public boolean isLinked(){
        return this.islinked || !init_linked_id.contentEquals("");
    }

    private void createFolderLink(){
        LaunchableFolder parent = LaunchableCatalogue.get().addNewFolder(this);
        setParentFolder(parent);
    }

    private void makeFolderLinkTo(String parentid){
        LaunchableFolder potential_parent = LaunchableCatalogue.get().getLinkedFolderById(parentid);
        setParentFolder(potential_parent);
    }

    /**
     * Both link markers are cleared before populateChild runs, so its adds land in this folder's
     * own list instead of being forwarded back to the folder being left. The old target is kept in
     * prev_parent so it can still supply the contents after linkedto is nulled.
     */
    private void destroyFolderLink(){
        LaunchableFolder prev_parent = linkedto;
        if(linkedto != null){
            linkedto.removeStateChangeListener(this);
        }
        this.islinked = false;
        this.init_linked_id = "";
        linkedto = null;
        if(prev_parent != null) {
            prev_parent.populateChild(this);
        }
        dispatchOnStateChanged();
    }

    private LaunchableFolder linkedto;

    /**
     * Called both by member items and by the linked folder. A cancelled shortcut is removed first;
     * then the icon is marked stale and the change is passed on to this folder's own Listener and
     * state listeners, so a linked folder's changes reach the observers of each folder linked to
     * it.
     */
    @Override
    public void onStateChanged(StateChangeableListItem item) {
        Log.d(TAG,"\t\tFolder State Change:onStateChanged:"+this+":"+item);
        if(item instanceof LaunchableShortcutInstance){
            LaunchableShortcutInstance inst = (LaunchableShortcutInstance)item;
            if(inst.isCancelled()){
                remove(inst);
            }
        }
        invalid = true;
        invalidate();
        dispatchOnAppsChanged();
    }

    /**
     * Null is ignored. Otherwise the folder is marked linked and registers on the target so the
     * target's changes arrive through onStateChanged; a previous target is not unregistered here.
     */
    public void setParentFolder(LaunchableFolder folder){
        if(folder != null){
            this.islinked = true;
            linkedto = folder;
            linkedto.addStateChangeListener(this);
            dispatchOnStateChanged();
        }
    }

    public LaunchableFolder getParentFolder(){
        return linkedto;
    }

    /**
     * Returns a new unlinked folder with this folder's title and the given parent id, holding the
     * same app objects, added without notification.
     */
    public LaunchableFolder createParentClone(String parentid){
        LaunchableFolder r = new LaunchableFolder(context);
        r.setTitle(getTitle(), false);
        r.setParentId(parentid);
        //copy over everything
        ArrayList<LaunchableApp> apps = getApps();
        if(apps != null){
            for(LaunchableApp app:apps){
                r.add(app, false);
            }
        }
        return r;
    }

    /**
     * A parent folder is never dropped itself: the drop gets a new, empty folder linked to it,
     * which shows the parent's contents by forwarding.
     */
    @Override
    public IconGrid.ListItem getDropAs() {
        LaunchableFolder r = this;
        if(isParent()){
            Log.d(TAG,"Folder State Change: dropping as clone");
            r = createChildClone();
        }else{
            Log.d(TAG,"Folder State Change: dropping as me");
        }
        return r;
    }

    @Override
    public boolean hasDropIntent() {
        return false;
    }

    @Override
    public Intent getDropIntent() {
        return null;
    }

    @Override
    public int getDropIntentRequestCode() {
        return -1;
    }

    /**
     * True only for a non-parent folder whose linked folder is this exact instance.
     */
    public boolean isChild(LaunchableFolder potentialchild){
        boolean r = !potentialchild.isParent() && (potentialchild.getParentFolder() == this);
        return r;
    }

    /**
     * The clone holds no apps of its own; it shows this folder's contents through the link.
     */
    public LaunchableFolder createChildClone(){
        LaunchableFolder r = new LaunchableFolder(context);
        r.setParentFolder(this);
        Log.d(TAG,"\tFolder State Change:creating new child:"+r+":"+this);
        return r;
    }

    /**
     * Copies the title and each app into the child without notifying; when the child is not linked
     * the items go into its own list.
     */
    public void populateChild(LaunchableFolder child){
        child.setTitle(getTitle(), false);
        ArrayList<LaunchableApp> apps = getApps();
        for(LaunchableApp app:apps){
            child.add(app, false);
        }
    }

    public void setParentId(String id){
        this.parentid = id;
    }

    public String getParentId(){
        return this.parentid;
    }

    /**
     * A folder counts as a parent exactly when its parent id is non-empty.
     */
    public boolean isParent(){
        return !parentid.contentEquals("");
    }
}
