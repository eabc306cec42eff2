/*
 * Dashboard base plus list click handling; concrete subclasses must implement onItemClick.
 */
package com.ixlerel.dev529291.app899475;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
