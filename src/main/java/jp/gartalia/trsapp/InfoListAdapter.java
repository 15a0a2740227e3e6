/*
 * Shows push messages in a RecyclerView, one row per index. Row i takes its title, text and date
 * from the i-th entry of each of the three lists. Rows are inflated once into a ViewHolder, and
 * each bind only sets the three texts.
 */
package jp.gartalia.trsapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row a push message: its title, text and date, read from three lists of the same length.
 */
public class InfoListAdapter extends RecyclerView.Adapter<InfoListAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<?> titles, texts, dates;

    public InfoListAdapter(Context context, List<?> titles, List<?> texts, List<?> dates) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.texts = texts;
        this.dates = dates;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per inflated row and reused on every bind.
         */
        final TextView title, text, date;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            text = view.findViewById(R.id.text);
            date = view.findViewById(R.id.date);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.info_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // String.valueOf accepts any entry type, and a null entry shows as the text "null".
        holder.title.setText(String.valueOf(titles.get(position)));
        holder.text.setText(String.valueOf(texts.get(position)));
        holder.date.setText(String.valueOf(dates.get(position)));
    }

    @Override
    public int getItemCount() {
        // The count comes from titles alone, so texts and dates must hold at least as many
        // entries.
        return titles.size();
    }
}
