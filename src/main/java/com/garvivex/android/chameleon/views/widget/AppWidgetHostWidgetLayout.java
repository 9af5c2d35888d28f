/*
 * Hosts an Android app widget inside the dashboard's WidgetLayout. When the instance is set, a
 * placeholder built from the provider's preview image, or its icon, is added to the empty
 * container. When the base class reports it is ready to load, the real AppWidgetHostView is taken
 * from AppWidgetCatalogue and replaces the placeholder, the loading state is shown, and a runnable
 * posted 500 ms later relayouts the current dashboard page and calls initialize, after which
 * onInitialize hides the loading state. On destruction the host view goes back to the catalogue
 * only when the removal is permanent, and any pending runnable is cancelled.
 */
package com.garvivex.android.chameleon.views.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.BitmapDisplayView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class AppWidgetHostWidgetLayout extends WidgetLayout
{
    public static String INSTANCE_DATA = "appWidgetId";
	public static final String TAG = "ChameleonDebug.AppWidgetHostWidgetLayout";
	/**
	 * Milliseconds passed to postDelayed before the delayed initialize runs.
	 */
	public static final long INITIALIZE_DELAY = 500;
	
	private BitmapDisplayView previewBitmapView;
	
	/**
	 * Created in the constructor with the no-argument Handler, so it posts to the looper of the
	 * constructing thread.
	 */
	private Handler handler;
	
	private Runnable delayedInitializeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The current page is asked to lay out again before initialize, so the newly attached
			// host view gets measured in the page first.
			DashboardLayout wrapper = getDashboardLayout();
			if (wrapper != null && wrapper.getCurrentPage() != null)
				wrapper.getCurrentPage().requestLayout();
			initialize();
		}
	};

	public AppWidgetHostWidgetLayout(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		handler = new Handler();
	}
	
	@Override
	public void setWidgetInstance(WidgetInstance widget_instance)
	{
		super.setWidgetInstance(widget_instance);
		
		AppWidgetProviderInfo appWidgetProviderInfo = widget_instance.getAppWidgetInfo();
		
		// A non-empty container means a preview or host view is already attached, so repeated
		// calls do not stack placeholders.
		if (appWidgetProviderInfo != null && widgetContainer.getChildCount() == 0)
		{
			Bitmap previewImage = null;

			ComponentName name = appWidgetProviderInfo.provider;
			PackageManager packageManager = getContext().getPackageManager();

			try
			{
				// The preview and icon ids belong to the provider's package, so they must be
				// decoded with that package's Resources; if the package is not found, previewImage
				// stays null and no placeholder is added.
				Resources resources = packageManager.getResourcesForApplication(name.getPackageName());

	
				// A previewImage of 0 means the provider declares no preview, so its icon is
				// decoded instead.
				if (appWidgetProviderInfo.previewImage != 0)
				{
					previewImage = BitmapFactory.decodeResource(resources, appWidgetProviderInfo.previewImage);
				}
				else
					previewImage = BitmapFactory.decodeResource(resources, appWidgetProviderInfo.icon);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			if (previewImage != null)
			{
				previewBitmapView = new BitmapDisplayView(getContext());
				previewBitmapView.setLayoutParams(LayoutParamUtils.matchParent());
				// Only a declared preview is set to fill the canvas; the icon fallback is only
				// centered.
				if (appWidgetProviderInfo.previewImage != 0)
					previewBitmapView.fill_canvas = true;
				previewBitmapView.center_in_canvas = true;
				previewBitmapView.setBitmap(previewImage);
				widgetContainer.addView(previewBitmapView);
			}
		}
	}
	
	@Override
	protected boolean getDefaultHasInitializedValue()
	{
		// Reports false so this layout starts uninitialized; initialize is then called from
		// onReadyToLoadWidgetContents, either directly or through the delayed runnable.
		return false;
	}

	@Override
	protected void onReadyToLoadWidgetContents()
	{
		// Without provider info no host view can be made, so removal is requested and initialize
		// is called at once, with nothing posted.
		if (widgetinstance.getAppWidgetInfo() == null)
		{
			dispatchOnRequestRemove();
			initialize();
		}
		else
		{

			AppWidgetHostView view = AppWidgetCatalogue.get().getAppWidget(widgetinstance.getAppWidgetId(), widgetinstance.getAppWidgetInfo());

			setAppWidget(view);
			
			handler.postDelayed(delayedInitializeRunnable, INITIALIZE_DELAY);
	
		}
		// Runs after either branch.
		showLoading(true);
	}
	
	@Override
	protected void onInitialize()
	{
		showLoading(false);
	}
	
	@Override
	protected void onDestroy(boolean permanently)
	{
		// A non-permanent destroy keeps the host view registered in the catalogue and only drops
		// this layout's reference to it.
		if (permanently)
			AppWidgetCatalogue.get().removeAppWidget(appWidget);
		appWidget = null;
		
		if (handler != null)
			handler.removeCallbacks(delayedInitializeRunnable);
		
		super.onDestroy(permanently);
	}

	@Override
	public ArrayList<WidgetLayoutMenuButton> getWidgetMenuButtons()
	{
		if (buttons == null)
		{
			buttons = new ArrayList<WidgetLayoutMenuButton>();
			removeButton = createMenuButton(com.garvivex.android.chameleon.Resources.getString(R.string.widget_remove), R.drawable.widget_menu_button_remove, 4);
		}
		return buttons;
	}
	
	private AppWidgetHostView appWidget;

	/**
	 * A null widget is ignored. Otherwise the container is cleared, which also removes the preview
	 * placeholder, and any previous host view is handed back to the catalogue before the new one
	 * is stored and added.
	 */
	private void setAppWidget(AppWidgetHostView widget)
	{
		if (widget != null)
		{
			widgetContainer.removeAllViews();
			if (appWidget != null)
			{
				AppWidgetCatalogue.get().removeAppWidget(appWidget);
				appWidget = null;
			}

			appWidget = widget;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			appWidget.setLayoutParams(params);
			widgetContainer.addView(appWidget);
		}
	}
}
