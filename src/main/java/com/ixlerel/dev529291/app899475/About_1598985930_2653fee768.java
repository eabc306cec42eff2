/*
 * Builds an about screen from string resources: on creation it fills name, title and HTML
 * description views and wires social and website image buttons, showing each one only when its
 * string is non-empty. Clicks go through openUrl, which sends ordinary links to UrlHelper.openUrl
 * and special ones to UrlHelper.openSpecialUrl, reporting failures with a toast. The remaining
 * overrides give the base activity its layout, toolbar and analytics settings and its parent
 * check, and repeat the ad load when a delayed load happens.
 */
package com.ixlerel.dev529291.app899475;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About_1598985930_2653fee768 extends AndromoActivity
{
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable
    * delegates to it.
    */
   private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      ActivityHelper.init(this);

      // The theme is resolved only while themeId still holds its -1 initial value.
      if (themeId == -1) themeId = ThemeResolver.resolveThemeId(this);

      setToolbarTitle(R.string.About_1598985930_2653fee768_activity_title);

      // Each text view is optional: a view missing from the layout is skipped, and an empty string
      // leaves the view at its layout visibility instead of showing it blank.
      TextView nameView = findViewById(R.id.name);
      if (nameView != null) {
         String name = getString(R.string.About_1598985930_2653fee768_name);
         if (!name.equals("")) {
            nameView.setText(name);
            nameView.setVisibility(View.VISIBLE);
         }
      }

      TextView titleView = findViewById(R.id.title);
      if (titleView != null) {
         String title = getString(R.string.About_1598985930_2653fee768_title);
         if (!title.equals("")) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
         }
      }

      TextView descriptionView = findViewById(R.id.description);
      if (descriptionView != null) {
         String description = getString(R.string.About_1598985930_2653fee768_description);
         if (!description.equals("")) {
            // Only the description goes through Html.fromHtml, so markup renders as styled text
            // here while name and title show literally.
            descriptionView.setText(Html.fromHtml(description));
            descriptionView.setVisibility(View.VISIBLE);
         }
      }

      // The button row keeps its layout visibility unless at least one link string is non-empty;
      // each non-empty link makes both the row and its own button visible, so setting the row
      // visible several times has no extra effect.
      RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);

      if (buttonLayout != null) {
         ImageView facebookButton = findViewById(R.id.aboutUsFacebook);
         if (facebookButton != null) {
            // Final so the anonymous listener can capture it; each button keeps the url read when
            // onCreate ran.
            final String url = getString(R.string.About_1598985930_2653fee768_facebook);
            if (!url.equals("")) {
               buttonLayout.setVisibility(View.VISIBLE);
               facebookButton.setVisibility(View.VISIBLE);
               facebookButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     openUrl(url);
                  }
               });
            }
         }

         ImageView twitterButton = findViewById(R.id.aboutUsTwitter);
         if (twitterButton != null) {
            final String url = getString(R.string.About_1598985930_2653fee768_twitter);
            if (!url.equals("")) {
               buttonLayout.setVisibility(View.VISIBLE);
               twitterButton.setVisibility(View.VISIBLE);
               twitterButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     openUrl(url);
                  }
               });
            }
         }

         ImageView googleplusButton = findViewById(R.id.aboutUsGooglePlus);
         if (googleplusButton != null) {
            final String url = getString(R.string.About_1598985930_2653fee768_googleplus);
            if (!url.equals("")) {
               buttonLayout.setVisibility(View.VISIBLE);
               googleplusButton.setVisibility(View.VISIBLE);
               googleplusButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     openUrl(url);
                  }
               });
            }
         }

         ImageView linkedinButton = findViewById(R.id.aboutUsLinkedIn);
         if (linkedinButton != null) {
            final String url = getString(R.string.About_1598985930_2653fee768_linkedin);
            if (!url.equals("")) {
               buttonLayout.setVisibility(View.VISIBLE);
               linkedinButton.setVisibility(View.VISIBLE);
               linkedinButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     openUrl(url);
                  }
               });
            }
         }

         ImageView websiteButton = findViewById(R.id.aboutUsWebsite);
         if (websiteButton != null) {
            final String url = getString(R.string.About_1598985930_2653fee768_website);
            if (!url.equals("")) {
               buttonLayout.setVisibility(View.VISIBLE);
               websiteButton.setVisibility(View.VISIBLE);
               websiteButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     openUrl(url);
                  }
               });
            }
         }
      }

      findViewById(R.id.contentAdLayout);

      AdLoader.load();
   }

   /**
    * A URL that UrlHelper.isSpecialUrl accepts goes to openSpecialUrl, and a false result shows a
    * toast naming the URL; any other URL is opened directly, and only an ActivityNotFoundException
    * from that call is caught, shown as the generic no-app message.
    */
   public final void openUrl(final String urlStr) {
      // success first records whether the URL is ordinary, then is reused for openSpecialUrl's
      // result.
      boolean success = !UrlHelper.isSpecialUrl(urlStr);
      if (success) {
         try {
            UrlHelper.openUrl(About_1598985930_2653fee768.this, urlStr);
         } catch (ActivityNotFoundException e) {
            Toast.makeText(About_1598985930_2653fee768.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }
      } else {
         success = UrlHelper.openSpecialUrl(About_1598985930_2653fee768.this, urlStr);
         if (!success) {
            Toast.makeText(About_1598985930_2653fee768.this, getString(R.string.failed_to_open_url, urlStr), Toast.LENGTH_SHORT).show();
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.About_1598985930_2653fee768_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "About";
   }

   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent class names come from the activity_000_classes string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      // The ids looked up in onCreate must exist in this layout for their sections to appear,
      // since missing views are skipped without error.
      setContentView(R.layout.about_us_main);
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * Repeats the ad load from the end of onCreate, after the base class's own handling.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      findViewById(R.id.contentAdLayout);
      AdLoader.load();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      return super.onOptionsItemSelected(item);
   }

   /**
    * Package-private, with -1 as the unresolved marker that onCreate checks.
    */
   int themeId = -1;

   private int lastThemeId = -1;
}
