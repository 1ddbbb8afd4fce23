/*
 * Feeds an expandable menu to an ExpandableListView, with MenuGroup headers that each hold a list
 * of Option rows. Checkable options show a checkbox bound to the option's checked flag. Each
 * change rebuilds the "categorias" preference from the checked keys of the first group, and
 * ChannelListFragment reads that preference to build its request path. Group and child ids are
 * plain positions.
 */
package com.synora;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

// Menu for sections (Categories list, filtering)
public final class GenreMenuAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Keyed by MenuGroup object; a group with no entry, or a null map, counts as having no
     * children.
     */
    private HashMap<MenuGroup, List<Option>> childrenByGroup;
    private List<MenuGroup> groups;
    ExpandableListView listView;

    public GenreMenuAdapter(Context context, List<MenuGroup> groups, HashMap<MenuGroup, List<Option>> childrenByGroup, ExpandableListView listView) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.listView = listView;
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        if (this.childrenByGroup != null) {
            List<Option> children = this.childrenByGroup.get(this.groups.get(groupPosition));

            if (children != null) {
                return children.size();
            }
        }
        return 0;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return this.childrenByGroup.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are positions, so they do not stay tied to an item when the lists change.
        return false;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MenuGroup group = (MenuGroup) getGroup(groupPosition);

        if (convertView == null) {
            // Inflated without a parent, so the row root's layout params are not applied; reused
            // views skip inflation.
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header, null);
        }

        TextView textView = convertView.findViewById(R.id.submenu);
        ImageView imageView = convertView.findViewById(R.id.iconimage);

        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(group.title);
        imageView.setImageResource(group.iconResId);

        return convertView;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Option option = (Option) getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_submenu, null);
        }

        TextView textView = convertView.findViewById(R.id.submenu);
        CheckBox checkBox = convertView.findViewById(R.id.checkBox);

        // The label is shown, while the saved category string is built from the keys.
        textView.setText(option.label);
        // A recycled row still carries the listener of the option it showed before.
        checkBox.setOnCheckedChangeListener(null);

        if (option.checkable) {
            checkBox.setFocusable(false);
            checkBox.setVisibility(View.VISIBLE);

            if (option.checked) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updates the model first, so a recycled row binds again with the right state.
                    option.checked = isChecked;

                    String categorias = "";

                    // Rebuilds "categorias" from the first group's options only, joining checked
                    // keys with "-". For example, checked keys "3" and "5" give "3-5".
                    List<Option> children = GenreMenuAdapter.this.childrenByGroup.get(GenreMenuAdapter.this.groups.get(0));
                    // Counts the checked options; the count decides below whether the string is
                    // cleared.
                    int size = 0;

                    for (Option child : children) {
                        if (child.checked) {
                            categorias = categorias + child.key + "-";
                            size++;
                        }
                    }

                    // When exactly one fewer option than the group holds is checked, the string is
                    // cleared. Example: four options with three checked give "", which
                    // ChannelListFragment requests as "tv/0".
                    if (size == children.size() - 1) {
                        categorias = "";
                    }

                    // Drops the trailing "-" left by the loop; an empty string is left as it is.
                    if (categorias.length() > 0) {
                        categorias = categorias.substring(0, categorias.length() - 1);
                    }

                    // apply writes asynchronously, and ChannelListFragment reads the value when it
                    // next builds a request path.
                    MainActivity.prefs.edit().putString("categorias", categorias).apply();
                    MainActivity.skipCollapse = true;
                }
            });
        } else {
            // Options that are not checkable hide the checkbox, and no listener remains on it
            // because it was cleared above.
            checkBox.setVisibility(View.GONE);
            checkBox.setFocusable(false);
        }

        return convertView;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, whether it is checkable or not.
        return true;
    }
}
