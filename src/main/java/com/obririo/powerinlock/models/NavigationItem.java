package com.obririo.powerinlock.models;

/**
 * One row of the navigation drawer: a title and a drawable resource id for its icon.
 */
public class NavigationItem {
   private String title;
   private int icon;

   public NavigationItem(String title, int icon) {
      this.title = title;
      this.icon = icon;
   }

   public String getTitle() {
      return title;
   }

   public int getIcon() {
      return icon;
   }
}
