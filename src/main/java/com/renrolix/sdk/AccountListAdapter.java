/*
 * Backs a list of saved accounts. Each row shows one Yx3xUser's account text and a close button
 * whose tag is set to that row's user, so the single click listener shared by all rows can read
 * the tag to tell which account was tapped. Row layout and view ids are resolved by name through
 * ResourceLookup. Inflated rows are reused through a ViewHolder kept in the view's tag.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrolix.sdk.model.Yx3xUser;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Never null: the constructor passes through setUsers, which swaps a null list for an empty
     * one, so getCount and getItem can always call size().
     */
    private List<Yx3xUser> users = new ArrayList<Yx3xUser>();
    private View.OnClickListener clickListener;

    public AccountListAdapter(Context context, List<Yx3xUser> users)
    {
        this.context = context;
        this.setUsers(users);
    }

    /**
     * The listener is attached only when a row is first inflated, so it has to be set before the
     * list is shown; rows created earlier keep whatever listener they got then.
     */
    public void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    /**
     * The list is kept by reference, not copied, and this does not call notifyDataSetChanged, so a
     * caller replacing the data on a visible list has to call it.
     */
    public void setUsers(List<Yx3xUser> users)
    {
        if (users == null)
        {
            users = new ArrayList<Yx3xUser>();
        }
        this.users = users;
    }

    @Override
    public int getCount()
    {
        return users.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Positions at or past the end yield null instead of throwing, and getView handles that
        // null; a negative position still reaches List.get and throws.
        if (position >= users.size())
        {
            return null;
        }
        return users.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceLookup.getResourceId(context, "layout", "yx3x_sdk_account_login_item"), null);
            holder.accountText = convertView.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_item_txt_account"));
            holder.closeButton = convertView.findViewById(ResourceLookup.getResourceId(context, "id", "yx3x_sdk_login_item_btn_close"));
            holder.closeButton.setOnClickListener(clickListener);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Yx3xUser user = (Yx3xUser) getItem(position);
        if (user != null)
        {
            holder.accountText.setText(user.getAccount());
            // The tag is how the shared close listener learns which account the button belongs to.
            holder.closeButton.setTag(user);
        }
        else
        {
            // 无数据时绑定空用户
            user = new Yx3xUser();
            holder.closeButton.setTag(user);
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView accountText;
        ImageButton closeButton;

        private ViewHolder()
        {
        }
    }

}
