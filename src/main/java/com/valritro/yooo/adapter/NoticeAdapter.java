/*
 * Binds a list of Notice objects to item_notice rows, showing the content and the formatted
 * createTime. One click listener is shared by all rows, and it finds the clicked notice through
 * the row's tag. setList swaps the list without notifying the RecyclerView, so the caller has to
 * notify afterwards.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.bean.Notice;
import com.valritro.yooo.utils.DateFormatUtil;

import java.util.List;

/**
 * 通知适配器: each row shows a notice's text and time; its itemView is tagged with the Notice for
 * the click listener.
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {

    private Context mContext;
    private List<Notice> mList;
    /**
     * Rows bound before this is set keep the old listener until they are bound again.
     */
    private View.OnClickListener mOnItemClickListener;

    public NoticeAdapter(Context context, List<Notice> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnItemClickListener = listener;
    }

    public List<Notice> getList() {
        return mList;
    }

    public void setList(List<Notice> list) {
        // Sends no change notification.
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_notice, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notice notice = mList.get(position);
        holder.tvContent.setText(notice.getContent());
        holder.tvTime.setText(DateFormatUtil.defaultTime2DateStr(notice.getCreateTime()));
        // Set on every bind, because a recycled row now shows a different notice.
        holder.itemView.setTag(notice);
        holder.itemView.setOnClickListener(mOnItemClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return mList != null ? mList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvContent;
        TextView tvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
