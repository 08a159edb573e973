/*
 * Shows a list of poll or quiz options, each row with its HTML-formatted label, a percentage and a
 * background bar under it. Each item's show_result and correct_result pick the look. With
 * show_result other than 1 the bar and percentage are hidden. A correct_result of -1 draws a bar
 * scaled to the percentage after layout. Any other value draws a full-width bar with light text
 * and padding, plus a check icon when correct_result is 1. Row clicks go to the fragment's
 * listener together with the bound holder.
 */
package wseemann.media.sensacion961;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wseemann.media.sensacion961.Models.EncuestaItem;

public class MyEncuestaItemRecyclerViewAdapter extends RecyclerView.Adapter<MyEncuestaItemRecyclerViewAdapter.ViewHolder> {

    private List<EncuestaItem> mValues;
    private final EncuestaFragment.OnListFragmentInteractionListener mListener;
    private Context context;

    public MyEncuestaItemRecyclerViewAdapter(List<EncuestaItem> items, EncuestaFragment.OnListFragmentInteractionListener listener, Context context) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public MyEncuestaItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_encuesta_item, parent, false);
        return new MyEncuestaItemRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyEncuestaItemRecyclerViewAdapter.ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // From API 24 (N) fromHtml takes a mode flag. Older versions have only the one-argument
        // form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            holder.item_nombre.setText(Html.fromHtml(mValues.get(position).item, Html.FROM_HTML_MODE_COMPACT));
        }else{
            holder.item_nombre.setText(Html.fromHtml(mValues.get(position).item));
        }

        // resultado is shown as it is, with a percent sign added, e.g. "40" becomes "40%".
        holder.item_result.setText(mValues.get(position).resultado+"%");

        // Rows are recycled, so what an earlier binding changed is set back first: a full-width
        // bar, black text without padding, and no result icon.
        holder.resultado_fl.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.item_nombre.setTextColor(Color.parseColor("#000000"));
        holder.item_result.setTextColor(Color.parseColor("#000000"));
        holder.item_nombre.setPadding(0,0,0,0);
        holder.item_image_result.setVisibility(View.GONE);

        //MOSTRAR RESULTADO DE QUIZ EN EL COLOR CORRECTO O INCORRECTO.
        if(mValues.get(position).show_result == 1){
            //TIENE RESULTADO DE QUIZ SI O NO. DE ACUERDO A ESO SE COLOREA DEL MISMO COLOR.
            if(mValues.get(position).correct_result == -1){
                // Result-only mode with no right or wrong answer: the bar width is set once layout
                // has given the frame its full width.
                holder.resultado_fl.setBackgroundColor(Color.parseColor("#87ceeb"));

                holder.resultado_fl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // gets called after layout has been done but before display
                        // we can safely remove the listener to avoid memory leak
                        holder.resultado_fl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Before layout getWidth returns 0, which is why this runs in the layout
                        // callback. For example, a full width of 800 px with resultado "25" gives
                        // a bar of 200 px. resultado must parse as a number.
                        int fullWidth = holder.resultado_fl.getWidth();

                        double pc = Double.parseDouble(holder.mItem.resultado);
                        int realWidth = (int)(fullWidth*pc/100);

                        // bar width proportional to the result percentage
                        holder.resultado_fl.getLayoutParams().width = realWidth;
                        holder.resultado_fl.requestLayout();

                        holder.item_result.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                // Quiz mode: the left padding of 70 leaves room for the result icon, and the light
                // text stands on the solid bar.
                holder.item_nombre.setTextColor(Color.parseColor("#FFFFFF"));
                holder.item_result.setTextColor(Color.parseColor("#FFFFFF"));
                holder.item_image_result.setVisibility(View.VISIBLE);
                holder.item_result.setVisibility(View.VISIBLE);
                holder.item_nombre.setPadding(70,0,0,0);
                // 1 marks the correct option with a check icon. Any other value clears the icon
                // and uses the other background.
                if(mValues.get(position).correct_result == 1){
                    holder.item_image_result.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle_white_24dp));
                    holder.resultado_fl.setBackgroundColor(Color.parseColor("#54D66A"));
                }else{
                    holder.item_image_result.setImageDrawable(null);
                    holder.resultado_fl.setBackgroundColor(Color.parseColor("#ff0000"));
                }
            }
            holder.resultado_fl.setVisibility(View.VISIBLE);
        }else{
            // The percentage is hidden with the bar, so neither shows before results are revealed.
            holder.resultado_fl.setVisibility(View.GONE);
            holder.item_result.setVisibility(View.GONE);
        }



        // holder.mItem is read at click time, so the click reports whichever item this recycled
        // row shows now.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem, holder);
                }
            }
        });
    }

    /**
     * Only the reference is swapped. The adapter is not notified here, so the caller has to
     * trigger the refresh itself.
     */
    public void updateItems(List<EncuestaItem> items){
        this.mValues = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView draws no rows instead of failing.
        if(mValues != null)
            return mValues.size();
        else
            return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView item_nombre;
        public EncuestaItem mItem;

        public final TextView item_result;
        public final FrameLayout resultado_fl;
        public final ImageView item_image_result;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            item_nombre = view.findViewById(R.id.item);
            item_result = view.findViewById(R.id.result);
            resultado_fl = view.findViewById(R.id.resultado_fl);
            item_image_result = view.findViewById(R.id.result_image);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + item_nombre.getText() + "'";
        }
    }
}
