/*
 * Lists installed apps that have internet access and lets the user pick a network rule for each: 0
 * Ask, 1 Allow, 2 Block, 3 Schedule. getApps builds RawApp entries from the package manager and
 * the "access.list" preferences on a pool thread, and updateApplicationList hands them to
 * AdapterApp on the main thread. Rows re-read each app's rule when drawn, and tapping a row's
 * status opens pop, which writes the rule directly or, for Schedule, goes through the time dialog
 * in schedule. Both paths set adapter.changed before notifying, so ServiceData reloads once per
 * edit. The search view drives the adapter's filter over its full listAll copy.
 */
package norrenor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.norrenor.appguard.IAB;
import com.norrenor.appguard.R;
import com.norrenor.appguard.TimeUtil;
import com.norrenor.appguard.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FragmentApps extends Fragment {

    private AdapterApp adapter;
    private View rootView;
    private MenuItem menuSearch;
    /**
     * Read through getMode by each background load and passed to getApps; defaults to 0.
     */
    private int mode = 0;
    /**
     * True from onCreate until onDestroy, so a load that finishes after the fragment is destroyed
     * leaves the adapter alone.
     */
    private boolean running = false;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The adapter displays this same list object, so reloads and filter results change its
     * contents in place and it is never reassigned.
     */
    private List<RawApp> rawApps = new ArrayList<>();

    public static FragmentApps newInstance() {
        Bundle args = new Bundle();
        FragmentApps fragment = new FragmentApps();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Row adapter whose displayed list is rawApps, with listAll kept beside it so filtering can
     * narrow and widen without reloading packages.
     */
    class AdapterApp extends ArrayAdapter<RawApp> implements Filterable {
        SharedPreferences prefs;
        /**
         * Set just before a rule write so the next notifyDataSetChanged also reloads ServiceData.
         */
        public boolean changed = false;
        private boolean scheduled = true;
        /**
         * Full unfiltered app set, replaced on each load; it stays empty until the first load
         * finishes, so a search before then shows nothing.
         */
        private List<RawApp> listAll = new ArrayList<>();


        /**
         * Kept in the row's tag so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            TextView tvName, tvStatus;
            TextView tvSpeed;
            ImageView ivIcon;
            View popupAnchor;
            View view;

            public ViewHolder(View view) {
                this.view = view;
                tvName = view.findViewById(R.id.tvName);
                tvStatus = view.findViewById(R.id.tvStatus);
                ivIcon = view.findViewById(R.id.ivIcon);
                tvSpeed = view.findViewById(R.id.tvSpeed);
                popupAnchor = view.findViewById(R.id.vwPopupAnchor);
            }
        }

        private LayoutInflater inflater;

        AdapterApp(Context context, int resource, List<RawApp> apps) {
            super(context, resource, apps);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same preference file getApps and pop use: each app's rule is an int stored under its
            // package name.
            prefs = context.getSharedPreferences("access.list", Context.MODE_PRIVATE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no row is free for reuse; otherwise the holder saved in its
            // tag is taken back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.z_raw_app, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RawApp item = getItem(position);
            if (item == null)
                return convertView;

            // An icon resource id of 0 means the package declares no icon, so the system default
            // icon is shown.
            if (item.icon <= 0)
                holder.ivIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            else {
                Uri uri = Uri.parse("android.resource://" + item.pkg + "/" + item.icon);

                // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving icon
                // memory at the cost of alpha.
                Glide.with(getContext())
                        .applyDefaultRequestOptions(
                                new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                        )
                        .load(uri)
                        .into(holder.ivIcon);
            }

            String status;
            // Rule and time are re-read on every bind, so a change written by pop or schedule
            // shows as soon as the adapter is notified, with no reload; this also updates the
            // shared RawApp that listAll holds.
            item.rule = prefs.getInt(item.pkg, 0);
            item.time = TimeUtil.getAppTime(getContext(), item.pkg);

            holder.tvName.setText(item.name);

            // Only scheduled apps show their time text; the view is hidden for the others because
            // the row may be recycled from a scheduled app.
            if (item.rule == 3) {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(item.time);
            } else {
                holder.tvStatus.setVisibility(View.GONE);
            }

            // The default branch covers rule 0 and any value other than 1 to 3, so unknown rules
            // show as Ask.
            switch (item.rule) {
                case 1:
                    status = "Allow";
                    break;
                case 2:
                    status = "Block";
                    break;
                case 3:
                    status = "Schedule";
                    break;
                default:
                    status = "Ask";
                    break;
            }
            holder.tvSpeed.setText(status);
            final ViewHolder viewHolder = holder;
            // The listener is set again on every bind so a recycled row opens the popup for its
            // current item, not the one it showed before.
            holder.tvSpeed.setOnClickListener(v -> pop(getContext(), viewHolder.popupAnchor, item));
            return convertView;
        }

        /**
         * super runs first so the list redraws whatever the flag says; publishResults also calls
         * this, but with changed false it does not reload the service.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Clearing the flag before the reload means one edit triggers one reload.
            if (changed) {
                changed = false;
                ServiceData.reload("rules changed", getContext(), false);
            }
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call, so every query runs on a fresh Filter.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence filter) {
                    List<RawApp> listNew = new ArrayList<>();
                    // A null query, sent by the search view's close listener, restores the whole
                    // list.
                    if (filter == null)
                        listNew.addAll(listAll);
                    else {
                        // These three keywords must match exactly, case and spaces included:
                        // "allow" keeps rule 1, "timed" keeps rule 3, and "bound" keeps apps with
                        // a stored speed above zero.
                        if (filter.toString().equals("allow")) {
                            for (RawApp app : listAll) {
                                if (app.rule == 1) {
                                    listNew.add(app);
                                }
                            }
                        } else if (filter.toString().equals("timed")) {
                            for (RawApp app : listAll) {
                                if (app.rule == 3) {
                                    listNew.add(app);
                                }
                            }
                        } else if (filter.toString().equals("bound")) {
                            for (RawApp app : listAll) {
                                if (app.speed > 0) {
                                    listNew.add(app);
                                }
                            }
                        } else {
                            // Any other query is matched in lower case without surrounding spaces
                            // against uid, package name and label.
                            CharSequence f = filter.toString().toLowerCase().trim();
                            int uid = -1;
                            try {
                                // A numeric query also matches a uid, e.g. "10123" picks the app
                                // with uid 10123 plus any package or label containing "10123";
                                // text queries leave uid at -1.
                                uid = Integer.parseInt(f.toString());
                            } catch (NumberFormatException ignored) {
                            }

                            // Labels are null-checked but package names are not, so the filter
                            // relies on every RawApp having a pkg.
                            for (RawApp app : listAll)
                                if (app.uid == uid ||
                                        app.pkg.toLowerCase().contains(f) ||
                                        (app.name != null && app.name.toLowerCase().contains(f)))
                                    listNew.add(app);
                        }
                    }

                    FilterResults result = new FilterResults();
                    result.values = listNew;
                    result.count = listNew.size();
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread; clear and addAll change rawApps, the adapter's
                    // backing list, while listAll stays whole for later queries.
                    clear();
                    if (results == null) {
                        addAll(listAll);
                    } else {
                        addAll((List<RawApp>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.z_fragment_apps, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The adapter is created here, before the first load is started, because onPostExecute
        // ignores results while adapter is null.
        super.onViewCreated(rootView, savedInstanceState);
        ListView lvApp = rootView.findViewById(R.id.lvApp);
        adapter = new AdapterApp(rootView.getContext(),
                R.layout.z_raw_app, rawApps);
        lvApp.setAdapter(adapter);
        rootView.getContext().getSharedPreferences("access.list", Context.MODE_PRIVATE);
        updateApplicationList(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        running = true;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here, so the menu passed in must already hold menu_search or
        // findItem returns null.
        menuSearch = menu.findItem(R.id.menu_search);
        // Returning true from both callbacks lets the search action view expand and collapse.
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        final SearchView searchView = (SearchView) menuSearch.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each keystroke and each submit re-run the filter; submit also clears focus,
                // which hides the keyboard.
                if (adapter != null)
                    adapter.getFilter().filter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null)
                    adapter.getFilter().filter(newText);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Passing null makes the filter restore the full listAll.
                if (adapter != null)
                    adapter.getFilter().filter(null);
                return true;
            }
        });

         super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onDestroy() {
        // Cleared before super so a load still running no longer updates the list.
        running = false;
        super.onDestroy();
    }

    public void updateApplicationList(final String search) {
        Log.i("FragmentApps", "Update search=" + search);

        // Runs on the thread pool executor, so this load is not queued behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Object, Object, List<RawApp>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<RawApp> doInBackground(Object... arg) {
                // Package scanning and preference reads run off the main thread; the result is
                // delivered to onPostExecute on the main thread.
                return getApps(getContext(), getMode());
            }

            @Override
            protected void onPostExecute(List<RawApp> result) {
                // The result is dropped if the fragment was destroyed or the view was never
                // created.
                if (running && adapter != null) {
                    // rawApps is the list handed to the adapter as its backing storage, so it is
                    // refilled when listAll is replaced.
                    rawApps.clear();
                    rawApps.addAll(result);
                    // A new list, so a filter pass still running on its worker thread keeps
                    // reading the old one.
                    adapter.listAll = new ArrayList<>(result);
                    adapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one RawApp per installed package that Util.hasInternet accepts, filling rule, speed
     * and last-use values from "access.list".
     */
    public List<RawApp> getApps(Context context, int mode) {
        Log.d("FragmentApps", "getApps");
        List<RawApp> apps = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        SharedPreferences prefs = context.getSharedPreferences("access.list", Context.MODE_PRIVATE);

        for (PackageInfo info : packageInfoList) {
            // Packages for which Util.hasInternet returns false are not listed at all.
            if (!Util.hasInternet(info.packageName, context))
                continue;

            RawApp item = new RawApp();
            item.uid = info.applicationInfo.uid;
            item.icon = info.applicationInfo.icon;
            item.pkg = info.applicationInfo.packageName;
            item.version = info.versionName;
            // loadLabel gives the label the launcher shows, and the filter matches against it.
            item.name = info.applicationInfo.loadLabel(pm).toString();
            // Missing keys default to 0, so an app with no stored last-use time sorts to the end
            // and one with no stored rule shows as Ask.
            item.last = prefs.getLong(item.pkg + ":last_interactive", 0);
            item.time = TimeUtil.getAppTime(context, item.pkg);
            item.rule = prefs.getInt(item.pkg, 0);
            item.speed = prefs.getInt(item.pkg + ":speed", 0);

            apps.add(item);
        }

        // Newest last-use first: with last values 500, 0 and 200 the order becomes 500, 200, 0.
        Collections.sort(apps, (o1, o2) -> Long.compare(o2.last, o1.last));
        Log.d("FragmentApps", "return " + apps.size() + " app");
        return apps;
    }


    /**
     * Shows start and end time pickers for packageName and, on OK, stores rule 3; rule is the
     * app's current rule, so an app already scheduled skips the limit check.
     */
    private void schedule(final Context context, final String packageName, int rule, View view) {
        SharedPreferences appTimer = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
        SharedPreferences accessList = context.getSharedPreferences("access.list", Context.MODE_PRIVATE);
        // Free users are limited to 10 schedules unless the app already has one
        if (appTimer.getAll().keySet().size() >= 10 && !IAB.isPurchased("pro", context) && rule != 3) {
            startActivity(new Intent(getActivity(), ActivityPro.class));
            return;
        }


        View dialogView = getLayoutInflater().inflate(R.layout.time_select, null);

        final ViewSwitcher flipper = dialogView.findViewById(R.id.flipper);
        final TimePicker tpStart = dialogView.findViewById(R.id.time_start);
        final TimePicker tpEnd = dialogView.findViewById(R.id.time_end);
        TextView tvEnd = dialogView.findViewById(R.id.tiEnd);
        TextView tvStart = dialogView.findViewById(R.id.tiStart);

        // TimePicker.setHour and setMinute need API 23, so on older devices the pickers open at
        // their default time instead of the saved schedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Calendar c = Calendar.getInstance();
            // getProfileSchedule gives the start time at index 0 and the end time at index 1, both
            // in milliseconds, and only their hour and minute are used.
            c.setTimeInMillis(TimeUtil.getProfileSchedule(context, packageName)[0]);
            tpStart.setHour(c.get(Calendar.HOUR_OF_DAY));
            tpStart.setMinute(c.get(Calendar.MINUTE));
            c.setTimeInMillis(TimeUtil.getProfileSchedule(context, packageName)[1]);
            tpEnd.setHour(c.get(Calendar.HOUR_OF_DAY));
            tpEnd.setMinute(c.get(Calendar.MINUTE));
        }

        // Each picker change is saved at once under package:start or package:end, together with a
        // boolean flag under a fixed key, so times chosen before Cancel stay saved even though the
        // rule is not changed.
        tpStart.setOnTimeChangedListener((timePicker, hourOfDay, minute) -> {
            appTimer.edit().putLong(packageName + ":start", TimeUtil.getTime(hourOfDay,minute)).apply();
            appTimer.edit().putBoolean("t.t.t.t",true).apply();
        });
        tpEnd.setOnTimeChangedListener((timePicker, hourOfDay, minute) -> {
            appTimer.edit().putLong(packageName + ":end", TimeUtil.getTime(hourOfDay,minute)).apply();
            appTimer.edit().putBoolean("t.t.t.t",true).apply();
        });

        // The two labels act as tabs: the tapped one is highlighted and the flipper shows child 0
        // for the start picker or child 1 for the end picker.
        tvStart.setOnClickListener(
                v -> {
                    tvEnd.setTextColor(context.getResources().getColor(R.color.textPrimaryColor));
                    tvStart.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    flipper.setDisplayedChild(0);
                });

        tvEnd.setOnClickListener(
                v -> {
                    tvStart.setTextColor(context.getResources().getColor(R.color.textPrimaryColor));
                    tvEnd.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    flipper.setDisplayedChild(1);
                });

        new AlertDialog.Builder(context)
                .setView(dialogView)
                .setNegativeButton("cancel", null)
                .setPositiveButton("OK", (dialog, which) -> {

                    // getHour and getMinute also need API 23; below that, the times saved by the
                    // change listeners are the only ones stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        appTimer.edit().putLong(packageName + ":start",
                                TimeUtil.getTime(tpStart.getHour(), tpStart.getMinute()))
                                .apply();
                        appTimer.edit().putLong(packageName + ":end",
                                TimeUtil.getTime(tpEnd.getHour(), tpEnd.getMinute()))
                                .apply();
                    }

                    // The rule is written last, and the flag is set before notifying so the
                    // adapter redraws the row and ServiceData reloads.
                    accessList.edit().putInt(packageName, 3).apply();
                    adapter.changed = true;
                    adapter.notifyDataSetChanged();
                })
                .show();
    }

    /**
     * Opens a dropdown of rules anchored to the row; the chosen position is the rule value itself.
     */
    private void pop(final Context context, View anchorView, final RawApp item) {
        SharedPreferences prefs = context.getSharedPreferences("access.list", Context.MODE_PRIVATE);

        ListPopupWindow ppw = new ListPopupWindow(context);
        // The trailing spaces only pad the labels; only the position is used.
        String[] list = new String[]{"Ask", "Allow  ", "Block  ", "Schedule"};
        ArrayAdapter<String> optionsAdapter =
                new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, list);
        ppw.setAdapter(optionsAdapter);
        ppw.setAnchorView(anchorView);
        ppw.setOnItemClickListener((parent, view, position, id) -> {
            ppw.dismiss();

            // Schedule goes through the dialog, which checks the free-user limit and saves times
            // before storing rule 3.
            if (position == 3) {
                schedule(context, item.pkg, item.rule, anchorView);
            } else {
                // Positions 0 to 2 are stored as rules 0 to 2; for example, picking Block writes 2
                // under the package name.
                prefs.edit().putInt(item.pkg, position).apply();
                adapter.changed = true;
                adapter.notifyDataSetChanged();

            }

        });

        ppw.show();
    }

}
