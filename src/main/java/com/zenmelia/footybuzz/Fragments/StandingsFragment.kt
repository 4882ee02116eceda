/*
 * Shows a football standings table with a league picker and, for leagues split into groups, a row
 * of group buttons. On view creation the home request fills the popup menu and LEAGUES_MAP from
 * the response's tables, then renders that response's standings. Picking a menu item looks up the
 * league id and calls fetchStandings, which renders the new data. Both paths end in
 * parseStandings, which rebuilds GROUPS_MAP, standingsArray and the buttons from scratch and sets
 * selected to the first group in sort order. Group buttons then show only the rows of
 * standingsArray that belong to selected.
 */
package com.zenmelia.footybuzz.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.ads.NativeAdLayout
import com.zenmelia.footybuzz.Adapters.StandingsAdapter
import com.zenmelia.footybuzz.Models.Standing
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StandingsFragment : Fragment() {
    /**
     * Created in onViewCreated and anchored to the showLeagues row; standingsHome adds one item
     * per table name to it.
     */
    var mPopupMenu: PopupMenu? = null
    /**
     * Maps a league's display name to its id. The menu listener looks it up by the clicked title,
     * so titles and keys must match exactly; a repeated name overwrites the earlier id.
     */
    val LEAGUES_MAP = HashMap<String, Int>()
    /**
     * Used as a set of group names: every value is 0 and only the keys are read, to build the
     * buttons.
     */
    val GROUPS_MAP = HashMap<String, Int>()
    /**
     * Holds the rows of every group from the last grouped response; parseStandings clears it at
     * the start of each call.
     */
    val standingsArray = ArrayList<Standing>()
    /**
     * Name of the group whose button is highlighted and whose rows are shown; it is compared with
     * Standing.groupName.
     */
    var selected = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_standings, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        // The menu must exist before standingsHome runs, because that call's response adds items
        // to it.
        mPopupMenu = PopupMenu(requireContext(), requireView().findViewById(R.id.showLeagues))
        mPopupMenu?.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            run {
                requireView().findViewById<GoogleRegularTextView>(R.id.league_name).text =
                    item.title.toString()
                // The title serves both as the shown league name and as the LEAGUES_MAP key that
                // yields the id for the request.
                fetchStandings(LEAGUES_MAP[item.title.toString()]!!)

            }
            true
        })
        requireView().findViewById<LinearLayout>(R.id.showLeagues).setOnClickListener(View.OnClickListener {
            mPopupMenu?.show()
        })
        requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // Starts the first load, which also fills the league menu.
        standingsHome()
        val adContainer = requireView().findViewById<NativeAdLayout>(R.id.native_banner_ad_container)
        if (adContainer!=null) {
            // The native ad container is hidden whenever the layout has one.
            adContainer.visibility = View.GONE
        }
    }
    /**
     * Loads the default standings together with the list of leagues. The response holds tables,
     * each with a name and an id, and a standings object with data and has_groups.
     */
    fun standingsHome() {

        AndroidNetworking.get(Api.STANDINGS_HOME)
            .setTag("StandingsHome")
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    val tables = response.getJSONArray("tables")
                    for (i in 0..tables.length()-1){
                        val table: JSONObject = tables.get(i) as JSONObject
                        // The header is set only once. The first table that arrives while
                        // showLeagues is not yet visible becomes the shown league name, and later
                        // tables only add menu items. When tables is empty, the range 0..-1 runs
                        // no iterations and the header keeps its laid-out state.
                        if (view?.findViewById<View>(R.id.showLeagues)!=null){
                            if (requireView().findViewById<View>(R.id.showLeagues).visibility!=View.VISIBLE){
                                requireView().findViewById<View>(R.id.showLeagues).visibility = View.VISIBLE
                                requireView().findViewById<GoogleRegularTextView>(R.id.league_name).text = table.getString("name")
                            }
                        }
                        mPopupMenu?.menu?.add(table.getString("name"))
                        LEAGUES_MAP[table.getString("name")] = table.getInt("id")
                    }
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility = View.VISIBLE
                    val standings = response.getJSONObject("standings").getJSONArray("data")
                    // has_groups is an int flag: only 1 counts as grouped, and any other number
                    // counts as ungrouped.
                    val hasGroups = response.getJSONObject("standings").getInt("has_groups") == 1
                    parseStandings(standings,hasGroups)
                }
                override fun onError(error: ANError) {
                    // The reply can come after the fragment is gone; then there is nothing to tell.
                    if (context != null)
                        Toast.makeText(context, "Network error ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Reloads standings for the league id picked in the menu. The loading animation replaces the
     * list until the response comes. Unlike the home call, this response has data and has_groups
     * at its top level.
     */
    fun fetchStandings(id:Int) {
        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.VISIBLE
        view?.findViewById<LottieAnimationView>(R.id.loading)?.playAnimation()
        view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility = View.GONE
        AndroidNetworking.get(Api.STANDINGS_BY_ID)
            .addPathParameter("id", id.toString())
            .setTag("StandingsHome")
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility = View.VISIBLE
                    val standings = response.getJSONArray("data")
                    val hasGroups = response.getInt("has_groups") == 1
                    parseStandings(standings,hasGroups)
                }
                override fun onError(error: ANError) {
                    // The reply can come after the fragment is gone; then there is nothing to tell.
                    if (context != null)
                        Toast.makeText(context, "Network error ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    var isFinishing:Boolean = false
    @Throws(JSONException::class)
    fun parseStandings(standings:JSONArray,hasGroups:Boolean){
        // Old group buttons are removed so that a new league starts with an empty button row.
        if (view?.findViewById<LinearLayout>(R.id.groups_buttons_container)!=null)
            if (requireView().findViewById<LinearLayout>(R.id.groups_buttons_container).childCount>0){
                requireView().findViewById<LinearLayout>(R.id.groups_buttons_container).removeAllViews()
            }
        GROUPS_MAP.clear()
        standingsArray.clear()
        val ungroupedStandings = ArrayList<Standing>()
        if (view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)!=null)
        {
            // standings is an array of tables, one per group. Position k+1 restarts at 1 in each
            // group, and only k == 0 is flagged as first.
            for (i in 0..standings.length()-1){
                val teams: JSONArray = standings.get(i) as JSONArray
                for (k in 0..teams.length()-1){
                    val teamObj: JSONObject = teams.get(k) as JSONObject
                    val group = getGroup(teamObj)
                    // Every row records its group name, including rows of ungrouped leagues,
                    // though the keys are only read when hasGroups is true.
                    GROUPS_MAP[group!!] = 0
                    // Grouped rows go to standingsArray and are shown one group at a time.
                    // Ungrouped rows go to ungroupedStandings and are shown all at once.
                    if (hasGroups) {
                        standingsArray.add(
                            Standing(k+1,
                                teamObj.getString("teamName"),
                                teamObj.getString("logo"),
                                teamObj.getInt("points"),
                                teamObj.getInt("goalsDiff"),
                                teamObj.getJSONObject("all").getInt("win"),
                                teamObj.getJSONObject("all").getInt("draw"),
                                teamObj.getJSONObject("all").getInt("lose"),
                                teamObj.getJSONObject("all").getInt("goalsFor"),
                                teamObj.getJSONObject("all").getInt("goalsAgainst"),
                                k.equals(0),
                                hasGroups,
                                group!!))
                    }else{
                        ungroupedStandings.add(
                            Standing(k+1,
                                teamObj.getString("teamName"),
                                teamObj.getString("logo"),
                                teamObj.getInt("points"),
                                teamObj.getInt("goalsDiff"),
                                teamObj.getJSONObject("all").getInt("win"),
                                teamObj.getJSONObject("all").getInt("draw"),
                                teamObj.getJSONObject("all").getInt("lose"),
                                teamObj.getJSONObject("all").getInt("goalsFor"),
                                teamObj.getJSONObject("all").getInt("goalsAgainst"),
                                k.equals(0),
                                hasGroups,
                                group))
                    }
                }
            }
            // For grouped leagues ungroupedStandings is empty here, so the list stays blank until the
            // adapter is replaced with the selected group.
            requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView).adapter = StandingsAdapter(
                requireContext(),
                ungroupedStandings
            )


        }
        // Buttons are built from the sorted keys, and the first one in sort order is highlighted
        // and becomes selected. For example, with keys B, A and C, group A is shown first.
        if (hasGroups){
            val sortedKeys: MutableSet<String> = GROUPS_MAP.keys
            // Orders a null name before all others and the rest by String.compareTo. That
            // comparison is case-sensitive, so "B" sorts before "a".
            val iterator = sortedKeys.sortedWith(object:Comparator<String?>{
                override fun compare(o1: String?, o2: String?): Int {
                    if (o1 == o2) {
                        return 0
                    } else if (o1 == null) {
                        return -1
                    } else if (o2 == null) {
                        return 1
                    }
                    return o1.compareTo(o2)
                }
            }).iterator()

            // counter only records whether the first button has been made; it is raised once and
            // never again.
            var counter = 0
            while (iterator.hasNext()) {
                // The button is inflated with the container as its parent but not attached, so the
                // container's layout params apply; addView at the end of the loop attaches it.
                val tv = LayoutInflater.from(requireContext()).inflate(R.layout.groups_single_action,requireView().findViewById<ViewGroup>(R.id.groups_buttons_container),false) as TextView
                tv.text = iterator.next();
                if (counter == 0) {
                    selected = tv.text.toString()
                    // The highlighted button gets an orange tint and all others get black; the
                    // text is white in both cases.
                    tv.background.setTint(Color.parseColor("#ff3600"))
                    tv.setTextColor(Color.parseColor("#ffffff"))
                    counter++;
                } else {
                    tv.background.setTint(Color.parseColor("#000000"))
                    tv.setTextColor(Color.parseColor("#ffffff"))
                }

                // A click resets every button in the container to the black style and highlights
                // the clicked one. It then stores that button's text in selected and swaps in an
                // adapter holding only that group's rows.
                tv.setOnClickListener {
                    for (i in 0..requireView().findViewById<LinearLayout>(R.id.groups_buttons_container)!!.childCount -1)
                    {
                        // Every child is cast to TextView, which holds because only group buttons
                        // are added to this container.
                        val child = requireView().findViewById<LinearLayout>(R.id.groups_buttons_container).get(i) as TextView
                        child.background.setTint(Color.parseColor("#000000"))
                        child.setTextColor(Color.parseColor("#ffffff"))
                    }
                    (it as TextView).background.setTint(Color.parseColor("#ff3600"))
                    it.setTextColor(Color.parseColor("#ffffff"))
                    selected = it.text.toString()
                    if (view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)!=null) {
                        requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView).adapter =
                            StandingsAdapter(
                                requireContext(),
                                standingsArray.filter {
                                    it.groupName.equals(selected)
                                }
                            )

                    }
                }
                requireView().findViewById<LinearLayout>(R.id.groups_buttons_container)!!.addView(tv)
            }

            // Shows the first group right away. Without this, the list would stay on the empty
            // adapter set above until a button is clicked.
            if (view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)!=null) {
                requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView).adapter =
                    StandingsAdapter(
                        requireContext(),
                        standingsArray.filter {
                            it.groupName.equals(selected)
                        }
                    )

            }
        }
        else
        {
            // Ungrouped leagues show no group buttons.
            view?.findViewById<LinearLayout>(R.id.groups_buttons_container)?.removeAllViews()
        }

    }

    // A group written as "prefix: name" keeps only the part after the colon, trimmed
    private fun getGroup(teamObj: JSONObject): String? {
        // getString throws JSONException when a row has no group key, and parseStandings lets it
        // propagate. Only the text after the first colon is kept, so "Group: A: B" gives "A: B".
        var group = teamObj.getString("group")
        if (group.contains(":")){
           // For example, "Stage: A" and "Stage:A" become "A".
           group = teamObj.getString("group").substringAfter(":").trim()
        }
        return group;
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set after the superclass teardown; the response callbacks check view and context rather
        // than this flag.
        isFinishing = true
    }
}
