// Stand-in for groupie's GroupieViewHolder: the plain ViewHolder that groupie items bind into.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
