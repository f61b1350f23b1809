/*
 * Builds one row per CacheStats entry for a ranked list of apps, showing the app icon, a color
 * swatch, the app's name and a formatted byte total. The constructor keeps the inputs and derives
 * a PackageManager from the context. getView reads the entry at the position, looks up the icon
 * and label through that PackageManager, and falls back to the entry's own names when a lookup
 * fails.
 */
package com.velledex.cacheengine.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.ui.SolidColorDrawable;
import com.velledex.resources.R;
import com.velledex.settings.CacheStats;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"StringConcatenationMissingWhitespace", "ConstantConditions", "StringBufferReplaceableByString"})
public final class TopSaversAdapter extends BaseAdapter {
  private final Context context;
  private final PackageManager packageManager;
  private final SettingsStore settings;
  private final List<CacheStats> items;
  private final int[] colors;
  private final boolean useCompressedSize;

  public TopSaversAdapter(Context context, SettingsStore settings, List<CacheStats> items, int[] colors, boolean useCompressedSize) {

    // With a null context the PackageManager stays null, and getView then skips the icon lookup.
    if (context != null) {
      this.context = context;
      packageManager = context.getPackageManager();
    } else {
      this.context = null;
      packageManager = null;
    }

    this.settings = settings;
    this.items = items;
    this.colors = colors;
    this.useCompressedSize = useCompressedSize;
  }

  @Override
  public int getCount(){
    return items.size();
  }

  @Override
  public Object getItem(int i){
    return items.get(i);
  }

  @Override
  public long getItemId(int i){
    return i;
  }

  @SuppressLint("DefaultLocale")
  @Override
  public View getView(int position, View convertView, ViewGroup parent){

    final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A fresh row is inflated on every call and convertView is not reused, so the color and text
    // set below always start from the layout's defaults.
    View rowView = inflater.inflate(R.layout.top_savers_view, null);


    // app icon
    String packageName = items.get(position).getPackageName();
    // When the package is missing or not installed, the exception is dropped and the image keeps
    // the layout's default.
    if (packageName != null && packageManager != null) {
      try {
        Drawable dr = packageManager.getApplicationIcon(packageName);
        ImageView myImage = (ImageView)rowView.findViewById(R.id.app_icon);
        myImage.setImageDrawable(dr);
      }
      catch (PackageManager.NameNotFoundException ignored) {

      }
    }

    // the first five rows get their own color, the rest are gray
    if (position < 5) {
      ImageView colorRect = (ImageView)rowView.findViewById(R.id.rectangle_shape);
      // Positions 0 to 4 index colors directly, so colors needs at least five entries once the
      // list holds five or more.
      SolidColorDrawable solidColorDrawable = new SolidColorDrawable(colors[position]);
      colorRect.setImageDrawable(solidColorDrawable);
    } else {
      ImageView colorRect = (ImageView)rowView.findViewById(R.id.rectangle_shape);
      SolidColorDrawable solidColorDrawable = new SolidColorDrawable(Color.GRAY);
      colorRect.setImageDrawable(solidColorDrawable);
    }


    // set app text
    String appName = items.get(position).getAppName().toUpperCase(Locale.ENGLISH);
    // The installed app label is used only when per-site display is off, the name is not "UNKNOWN"
    // and a package name exists; otherwise the entry's own name is shown in upper case.
    if (!settings.isEnabled(PreferenceKey.GUI_PER_SITE_SHOWING) && !appName.equalsIgnoreCase("UNKNOWN") && packageName != null){

      String pkg = items.get(position).getPackageName();
      // If the package is not found, the first space-separated token is shown instead, so "abc.def
      // 2" becomes "ABC.DEF".
      String[] parts = pkg.split(" ");

      try {
        ApplicationInfo ai = packageManager.getApplicationInfo(pkg, 0);

        // Stays empty when no ApplicationInfo comes back, which leaves a blank name.
        String applicationName = "";
        if (ai != null) {
          applicationName = packageManager.getApplicationLabel(ai).toString();
        }

        TextView appTextView = (TextView)rowView.findViewById(R.id.app_name);
        appTextView.setText(applicationName.toUpperCase(Locale.ENGLISH));


      } catch (PackageManager.NameNotFoundException e) {

        TextView appTextView = (TextView)rowView.findViewById(R.id.app_name);
        appTextView.setText(parts[0].toUpperCase(Locale.ENGLISH));

      }
    } else {
      TextView appTextView = (TextView)rowView.findViewById(R.id.app_name);
      appTextView.setText(appName);
    }

    // bytes saved
    TextView bytesSavedView = (TextView)rowView.findViewById(R.id.bytes_saved);
    // useCompressedSize selects the compressed total instead of the plain total for the displayed
    // amount.
    bytesSavedView.setText(CacheFrontActivity.readableBytes(useCompressedSize ? items.get(position).getCompressedTotalBytes() : items.get(position).getTotalBytes(),  new DecimalFormat("0.00"), true));

    return rowView;
  }
}
