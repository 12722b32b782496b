/*
 * Mutable record of one placed item. Every setter returns this, so an item can be built in one
 * chained expression, as PrefsWorkspaceStore.fromJson does. A new item is a one-cell app at cell
 * 0,0 of screen 0 with id 0 and no component, intent or provider.
 */
package items;

import android.content.ComponentName;
import android.content.Intent;

/**
 * One item placed on a workspace page: an app icon, an app widget or a custom widget, with its
 * page, top-left cell and span.
 */
public class WorkspaceItem {

    /**
     * Saved by name() in the JSON layout, so renaming a constant makes any saved layout holding
     * that type fail to load as a whole.
     */
    public enum ItemType {
        APP, WIDGET, CUSTOM
    }

    private long id;
    /**
     * A new item counts as an app until setType changes it; DragItem.isWidget treats any type
     * other than APP as a widget.
     */
    private ItemType type = ItemType.APP;
    private int screen;
    private int cellX;
    private int cellY;
    /**
     * Spans default to a single cell, so an item never given a span takes up one cell.
     */
    private int spanX = 1;
    private int spanY = 1;
    private String title;
    private ComponentName component;
    private Intent intent;
    /**
     * Zero unless set, and saved and restored as is for every item type, apps included.
     */
    private int appWidgetId;
    private String providerPackage;
    private String providerClass;
    private String customType;

    public long getId() {
        return id;
    }

    public WorkspaceItem setId(long id) {
        this.id = id;
        return this;
    }

    public ItemType getType() {
        return type;
    }

    public WorkspaceItem setType(ItemType type) {
        this.type = type;
        return this;
    }

    public int getScreen() {
        return screen;
    }

    public WorkspaceItem setScreen(int screen) {
        this.screen = screen;
        return this;
    }

    public int getCellX() {
        return cellX;
    }

    public WorkspaceItem setCellX(int cellX) {
        this.cellX = cellX;
        return this;
    }

    public int getCellY() {
        return cellY;
    }

    public WorkspaceItem setCellY(int cellY) {
        this.cellY = cellY;
        return this;
    }

    public int getSpanX() {
        return spanX;
    }

    public WorkspaceItem setSpanX(int spanX) {
        this.spanX = spanX;
        return this;
    }

    public int getSpanY() {
        return spanY;
    }

    public WorkspaceItem setSpanY(int spanY) {
        this.spanY = spanY;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public WorkspaceItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public ComponentName getComponent() {
        return component;
    }

    public WorkspaceItem setComponent(ComponentName component) {
        this.component = component;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public WorkspaceItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public WorkspaceItem setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        return this;
    }

    public String getProviderPackage() {
        return providerPackage;
    }

    public WorkspaceItem setProviderPackage(String providerPackage) {
        this.providerPackage = providerPackage;
        return this;
    }

    public String getProviderClass() {
        return providerClass;
    }

    public WorkspaceItem setProviderClass(String providerClass) {
        this.providerClass = providerClass;
        return this;
    }

    public String getCustomType() {
        return customType;
    }

    public WorkspaceItem setCustomType(String customType) {
        this.customType = customType;
        return this;
    }

    /**
     * The widget provider as "package/class", or null when either part is unknown.
     */
    public String getProviderName() {
        // Both parts are needed to build a ComponentName. For example, package com.example.clock
        // with class com.example.clock.ClockWidget gives com.example.clock/.ClockWidget, because
        // flattenToShortString shortens a class that starts with its package.
        if (providerPackage == null || providerClass == null) {
            return null;
        }
        return new ComponentName(providerPackage, providerClass).flattenToShortString();
    }
}
