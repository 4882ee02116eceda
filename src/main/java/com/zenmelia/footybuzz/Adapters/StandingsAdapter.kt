/*
 * Shows a list of Standing rows in a RecyclerView, where each row can open or close a detail
 * section with an animated height change and a tint on its toggle icon. The first holder to attach
 * to the window measures two heights: the row with the detail hidden and the row with it shown.
 * These heights are stored in adapter fields that every row shares. A click on the toggle starts a
 * value animator whose progress drives setExpandProgress, and the Standing's expanded flag records
 * whether the row is open. Both tint colours are read from resources the first time a holder is
 * created.
 */
package com.zenmelia.footybuzz.Adapters

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenmelia.footybuzz.Models.Standing
import com.zenmelia.footybuzz.R

class StandingsAdapter(val context: Context,
                       val standings: List<Standing>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row height in pixels with the detail hidden, shared by all rows; it stays -1 until the first
     * measurement.
     */
    var originalHeight: Int
    /**
     * Stays -1 until measuring starts, is 0 while a measurement is pending, and is positive once
     * it is done; setExpandProgress resizes only when both heights are positive.
     */
    var expandedHeight: Int
    var originalBg:  Int
    var expandedBg: Int

    init {
        originalHeight = -1
        expandedHeight = -1
        originalBg = 0
        expandedBg = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // A value of 0 marks the colours as not yet resolved, so the resource lookup happens on
        // the first creation and is skipped after that.
        if (originalBg == 0 || expandedBg == 0) {
            this.originalBg = ContextCompat.getColor(context, R.color.colorPrimaryDark)
            this.expandedBg = ContextCompat.getColor(context, R.color.btnColor)
        }

        val standingsItem = LayoutInflater
                .from(context)
                .inflate(R.layout.standings_list_item, parent, false)

        val holder = StandingsViewHolder(standingsItem)

        // The holder is marked non-recyclable, so a layout height or detail visibility set by an
        // animation stays with the row it was set on and does not show up at another position.
        holder.setIsRecyclable(false)
        return holder
    }

    override fun onBindViewHolder(holder0: RecyclerView.ViewHolder, position: Int) {

        val standing = standings[position]

        val holder = holder0 as StandingsViewHolder
        holder.sr.text = standing.id.toString()
        Glide.with(holder.teamLogo).load(standing.image).into(holder.teamLogo)
        holder.teamName.text = standing.name
        holder.pts.text = standing.pts.toString()
        holder.gd.text = standing.gd.toString()
        holder.w.text = standing.w.toString()
        holder.d.text = standing.d.toString()
        holder.l.text = standing.l.toString()
        holder.gf.text = standing.gf.toString()
        holder.ga.text = standing.ga.toString()

        // The model's expanded flag picks the direction, not the current view state; (300L / 0.8)
        // gives 375.0, which becomes a 375 ms animation.
        holder.viewStandings.setOnClickListener {
            if (standing.expanded) {
                val animator = getValueAnimator(false, (300L / 0.8).toLong(), AccelerateDecelerateInterpolator()) { progress ->
                    setExpandProgress(holder, progress)
                }
                // The detail is hidden only after the collapse ends, so its content stays visible
                // while the height shrinks.
                animator.doOnEnd {
                    holder.collapsedView.visibility= View.GONE
                    Log.v("AnimEnd","Visibility Executed")
                }
                animator.start()
                // The flag flips as soon as the animation starts, not when it finishes.
                standing.expanded = false

            } else {
                val animator = getValueAnimator(true, (300L / 0.8).toLong(), AccelerateDecelerateInterpolator()) { progress ->
                    setExpandProgress(holder, progress)
                }
                // The detail is shown before the first frame, so it is already there while the
                // height grows.
                animator.doOnStart {
                    holder.collapsedView.visibility= View.VISIBLE
                }
                animator.start()
                standing.expanded = true
            }
        }

        // A row whose model is already marked expanded (the first row at the start, or one the
        // user opened before it was bound again) expands again; heights are measured on attach,
        // which comes after bind, so the delay gives that measurement time to finish.
        if (standing.expanded) {
            // The no-argument Handler posts to the looper of the thread that binds, and
            // RecyclerView binds on the main thread.
            Handler().postDelayed({
                val animator = getValueAnimator(
                    forward = true,
                    duration = (300L / 0.8).toLong(),
                    interpolator = AccelerateDecelerateInterpolator()
                ) { progress ->
                    setExpandProgress(holder, progress)
                }
                animator.doOnStart {
                    holder.collapsedView.visibility = View.VISIBLE
                }
                animator.start()
                standing.expanded = true
            }, 500)//500ms delay
        }
    }

    override fun onViewAttachedToWindow(holder0: RecyclerView.ViewHolder) {

        super.onViewAttachedToWindow(holder0)

        val holder = holder0 as StandingsViewHolder

        if (expandedHeight < 0) { // Measured only once: the expanded height is taken with the collapsed view shown

            // Setting the value to 0 before measuring stops later attaching holders from starting
            // a second measurement, and setExpandProgress keeps skipping the resize because 0 is
            // not positive.
            expandedHeight = 0
            val view = holder.itemView
            // If the view is already laid out, its current height is the collapsed height; the
            // detail is then shown, and the pre-draw listener reads the new height after the next
            // layout before hiding the detail again.
            if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                originalHeight = view.height
                holder.collapsedView.visibility= View.VISIBLE
                OneShotPreDrawListener.add(view) {
                    expandedHeight = view.height
                    holder.collapsedView.visibility= View.GONE
                    Log.e("Size", "Expanded size = $expandedHeight, Collapsed Size = $originalHeight")
                }
            } else {
                // If not, the same steps wait for the first layout, and the listener removes
                // itself so it runs only once.
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                        view.removeOnLayoutChangeListener(this)
                        originalHeight = view.height
                        holder.collapsedView.visibility= View.VISIBLE
                        OneShotPreDrawListener.add(view) {
                            expandedHeight = view.height
                            holder.collapsedView.visibility= View.GONE
                            Log.e("Size", "Expanded size = $expandedHeight, Collapsed Size = $originalHeight")
                        }
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return standings.size
    }

    /**
     * Interpolates the item height between the collapsed and expanded sizes and tints the toggle button
     * between the two background colours.
     */
    internal fun setExpandProgress(holder: StandingsViewHolder, progress: Float) {

        // Example: with originalHeight 100, expandedHeight 250 and progress 0.4, the height is 100
        // + 150 * 0.4 = 160; until both heights are measured, only the tint changes.
        if (expandedHeight > 0 && originalHeight > 0) {
            val lp = holder.itemView.layoutParams
            lp.height = (originalHeight + (expandedHeight - originalHeight) * progress).toInt()
        }
        // MULTIPLY scales the icon's pixels by the blended colour, so the icon takes on a darker
        // version of that tint.
        holder.viewStandings.setColorFilter(blendColors(originalBg, expandedBg, progress), PorterDuff.Mode.MULTIPLY)
        // The layout params were changed in place, so the new height takes effect only after a new
        // layout is requested.
        holder.itemView.requestLayout()
    }

    /**
     * A forward animation runs from 0 to 1 and a reverse one from 1 to 0, so progress always means
     * how far the row is expanded; the caller attaches its end listeners and starts the animator
     * itself.
     */
    private inline fun getValueAnimator(forward: Boolean = true, duration: Long, interpolator: TimeInterpolator, crossinline updateListener: (Float) -> Unit): ValueAnimator {
        val animator = if (forward) {
            ValueAnimator.ofFloat(0f, 1f)
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }
        animator.addUpdateListener { valueAnimator ->
            val progress = valueAnimator.animatedValue as Float
            updateListener(progress)
        }
        animator.duration = duration
        animator.interpolator = interpolator
        return animator
    }

    /**
     * Looks up every child view once, when the holder is built, so binding does not search the
     * view tree again.
     */
    class StandingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sr: TextView
        val teamLogo: ImageView
        val teamName: TextView
        val viewStandings: ImageView
        val pts: TextView
        val gd: TextView
        val w: TextView
        val d: TextView
        val l: TextView
        val gf: TextView
        val ga: TextView
        val collapsedView: LinearLayout

        init {
            sr = itemView.findViewById(R.id.sr)
            teamLogo = itemView.findViewById(R.id.team_logo)
            teamName = itemView.findViewById(R.id.team_name)
            viewStandings = itemView.findViewById(R.id.viewStandings)
            pts = itemView.findViewById(R.id.pts)
            gd = itemView.findViewById(R.id.gd)
            w = itemView.findViewById(R.id.w)
            d = itemView.findViewById(R.id.d)
            l = itemView.findViewById(R.id.l)
            gf = itemView.findViewById(R.id.gf)
            ga = itemView.findViewById(R.id.ga)
            collapsedView = itemView.findViewById(R.id.collapsedView)
        }
    }
    /**
     * Mixes each ARGB channel linearly; a ratio of 0 gives color1 and 1 gives color2. For example,
     * red channels of 0 and 200 at ratio 0.25 give 50, and fractions are truncated by toInt.
     */
    private fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio

        val a = Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio
        val r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio
        val g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio
        val b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio

        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }

}
