/*
 * Binds a list of Concurso draws to rows that show the draw date, the count of the user's coupons
 * and a third line taken from location, prize or draw type. Each row's icon has a circular
 * background tinted blue when the draw has a winning coupon number and grey otherwise.
 * setSelectedIndex and setChecked together drive an optional white highlight on one row. Recycled
 * rows are reused, so every value that differs per item is set again on each bind.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.fragment.SorteioFragment;
import com.veltevex.efatura.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ConcursoAdapter extends BaseAdapter {
    private Context context;

    private List<Concurso> lista = null;
    private LayoutInflater inflater = null;

    /**
     * selected is the highlighted position and checked turns highlighting on; neither is checked
     * against the list size.
     */
    private int selected = 0;
    private boolean checked = false;

    public ConcursoAdapter(Context c, List<Concurso> concursos) {
        lista = concursos;
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return lista.size();
    }

    /**
     * Returns null for an empty list instead of throwing; a position outside a non-empty list
     * still throws from List.get.
     */
    @Override
    public Object getItem(int position) {
        if (lista != null && lista.size() > 0) {
            return lista.get(position);
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedIndex(int sel) {
        this.selected = sel;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag and does not call notifyDataSetChanged, so it shows on the next redraw,
     * such as the one setSelectedIndex triggers.
     */
    public void setChecked(boolean b) {
        this.checked = b;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi;
        final Concurso result = lista.get(position);
        vi = convertView;


        if (convertView == null) {

            vi = inflater.inflate(R.layout.concursoitem, null);

        }


        ((TextView) vi.findViewById(R.id.comerciante)).setText(result.getDataRealizacao());
        ((TextView) vi.findViewById(R.id.valor)).setText(String.valueOf(result.getTotalMeusCupoesConcurso()));

        Log.i("Asdasdas", "|" + result.getConcelho() + "|");

        // Takes the third line from the first non-empty value among concelho, premio and
        // tipoConcursoDesc, and falls back to the porapurar string. A concelho that is exactly ",
        // , " counts as empty, so with a premio set that premio is shown instead.
        if (result.getConcelho() != null && !"".equals(result.getConcelho()) && !", , ".equals(result.getConcelho())) {
            ((TextView) vi.findViewById(R.id.data)).setText("" + result.getConcelho());
        } else if (result.getPremio() != null && !"".equals(result.getPremio())) {
            ((TextView) vi.findViewById(R.id.data)).setText(result.getPremio());
        } else if (result.getTipoConcursoDesc() != null && !"".equals(result.getTipoConcursoDesc())) {
            ((TextView) vi.findViewById(R.id.data)).setText(result.getTipoConcursoDesc());
        } else {
            ((TextView) vi.findViewById(R.id.data)).setText(context.getString(R.string.porapurar));
        }
        // The background is set again on each bind, before it is tinted below.
        vi.findViewById(R.id.tipoempresa).setBackgroundResource(R.drawable.circlebackwhitewithwhitheback);

        // Picasso loads a fixed remote icon into the same view and shows the placeholder until it
        // arrives; the background set above stays behind the image.
        Picasso.with(context).load("https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png").placeholder(R.drawable.ic_action_car_blue).into((ImageView) vi.findViewById(R.id.tipoempresa));


        // LightingColorFilter multiplies RGB by the first colour and adds the second. With black
        // as the multiplier, each pixel's RGB becomes the added colour, so the background is a
        // flat grey, or blue when a winning coupon number is present.
        LightingColorFilter normal = new LightingColorFilter(Color.parseColor("#FF000000"), Color.parseColor("#FFA8A8A8"));
        LightingColorFilter blue = new LightingColorFilter(Color.parseColor("#FF000000"), Color.parseColor("#aa0083cc"));
        LightingColorFilter filter = normal;
        if (result.getNumCupaoVencedor() != null && !"".equals(result.getNumCupaoVencedor())) {
            filter = blue;
        }

        // The cast holds only while the background set above is a layer drawable.
        LayerDrawable layerDrawable = (LayerDrawable) vi.findViewById(R.id.tipoempresa).getBackground();
        layerDrawable.setColorFilter(filter);


        Log.i(SorteioFragment.class.getName(), "...> " + result.getConcelho() + " " + result.getTotalMeusCupoesConcurso() + " " + result.getDataRealizacao());

        // With checked off the background is left as it is, so a recycled row keeps the colour
        // from its last bind.
        if (checked) {
            if (position == selected) {
                vi.setBackgroundColor(Color.WHITE);
            } else {
                vi.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return vi;
    }


}
