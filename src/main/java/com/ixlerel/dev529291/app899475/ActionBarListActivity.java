/*
 * Concrete subclasses must supply onItemClick; this abstract class declares the interface without
 * implementing it.
 */
package com.ixlerel.dev529291.app899475;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
