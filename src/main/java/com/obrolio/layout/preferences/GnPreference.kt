/*
 * Plain preference that, after the standard binding has filled the row, sets the row view's
 * content description to the preference key.
 */
package com.obrolio.layout.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class GnPreference : Preference {
    constructor(context: Context, attributeSet: AttributeSet)
      : super(context, attributeSet){ }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {

    super.onBindViewHolder(holder)

    holder?.itemView?.contentDescription = key

  }


}
