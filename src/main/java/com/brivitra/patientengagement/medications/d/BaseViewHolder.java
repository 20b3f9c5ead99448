/*
 * Abstract RecyclerView holder typed by the data it binds; its package-private constructor limits
 * subclasses to this package.
 */
package com.brivitra.patientengagement.medications.d;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    BaseViewHolder(View itemView) {
        super(itemView);
    }
}
