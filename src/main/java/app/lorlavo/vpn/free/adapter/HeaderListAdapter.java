/*
 * Adapts a flat array of items to a RecyclerView, with an optional single header view shown at
 * position 0. View type 0 means the header and 1 means content. Subclasses create the content
 * holders and bind items, while this class turns list positions into content indices by
 * subtracting one when a header is set and routes clicks to the listener. For grid and staggered
 * layouts the header fills a whole row. setItems must be called before the list asks for its
 * count, since items starts null.
 */
package app.lorlavo.vpn.free.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.lorlavo.vpn.free.pojo.Regions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class HeaderListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener<T>{
        void onItemClick(int pos, T item);
    }

    /**
     * Held as Object[] and cast back to T when bound.
     */
    private Object[] items;
    private View headerView;
    private ItemClickListener<T> clickListener;

    public void setClickListener(ItemClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public void setItems(LinkedHashMap<String, T> map){
        // Values are copied into a Regions array, so every value must be a Regions instance or
        // toArray throws ArrayStoreException.
        this.items = map.values().toArray(new Regions[map.size()]);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<T> items){
        // Copies the list, so later changes to it show only after setItems is called again.
        this.items = items.toArray();
        notifyDataSetChanged();
    }

    public void setItem(T item, int pos){
        this.items[pos] = item;
        // Shifts by the header: with a header set, content index 2 is adapter position 3.
        notifyItemChanged(headerView == null ? pos : pos + 1);
    }

    public abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType);
    public abstract void bindItem(RecyclerView.ViewHolder holder, int pos, T item);

    @Override
    public int getItemViewType(int position) {
        if (headerView == null)
            return 1;

        //首个位置为header,其余为content
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (headerView != null && viewType == 0){
            // Every header holder wraps the same headerView instance.
            return new HeaderViewHolder(headerView);
        }
        else {
            return createContentViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        //header区域的绑定
        if (getItemViewType(position) == 0)
            return;
        //content区域的绑定
        final int adapterPosition = getAdapterPosition(holder);
        final Object item = items[adapterPosition];
        bindItem(holder, adapterPosition, (T) item);

        //设置点击事件
        if (clickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(adapterPosition, (T) item);
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager){
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Example with span count 3: the header takes all 3 spans and each content item takes
            // 1, so three items sit in each row under it.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    //header位置独占一行
                    int viewType = getItemViewType(position);
                    if (viewType == 0)
                        return gridLayoutManager.getSpanCount();

                    return 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Full span is set on every attach, true only for the header at layout position 0, so
        // recycled holders are reset to false.
        if (layoutParams != null
                && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
            //设置该item全屏显示，也就是占据一行
            p.setFullSpan(headerView != null && holder.getLayoutPosition() == 0);
        }
    }

    @Override
    public int getItemCount() {
        if(headerView == null)
            return items.length;
        else
            return items.length + 1;
    }

    /**
     * Maps a holder to its content index: holder.getLayoutPosition(), minus one when a header is
     * present.
     */
    public int getAdapterPosition(@NonNull RecyclerView.ViewHolder holder){
        int position = holder.getLayoutPosition();
        if (headerView != null)
            position --;
        return position;
    }
}
