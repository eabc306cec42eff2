package com.ixlerel.dev529291.app899475;

/**
 * Base of the dashboard screens: an app screen like any other, whose subclasses list items.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
