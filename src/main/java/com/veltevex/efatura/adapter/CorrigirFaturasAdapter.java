/*
 * Shows invoices awaiting correction and lets the user fix each one in place. A row carries the
 * issuer, a signed value, the date, the fix status, photo and account markers, an optional
 * acquisition-scope chooser and eleven sector icons. Radio and icon clicks write straight into the
 * Factura objects of the shared list (actividadeProf and actividadeEmitente), so whoever holds
 * that list reads the user's choices from it. Callers report progress by document id through
 * updateStatusById and removeItemById. Rows are recycled, so each bind resets every per-item view
 * and rebinds listeners with the current position.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.service.SyncCopiasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public class CorrigirFaturasAdapter extends BaseAdapter {

    private Context context;

    private List<Factura> lista = null;

    private int defaultColor = Color.WHITE;
    private int checkedAt = 0;
    private boolean checkItems = false;

    private int currentColor = Color.WHITE;
    private int currentBackGroundColor = Color.WHITE;

    /**
     * The list must be non-null because its size is logged at once; the adapter keeps and edits
     * that same list.
     */
    public CorrigirFaturasAdapter(Context c, List<Factura> arrayList, boolean checkItems) {
        Log.d(BaseAdapter.class.getSimpleName(), "starting adapter with adapter " + arrayList.size());
        this.lista = arrayList;
        this.context = c;
        this.checkItems = checkItems;
    }

    @Override
    public int getCount() {
        return lista.size();
    }

    /**
     * Every row reports itself disabled, so the list gives no item clicks or selection highlight;
     * the buttons inside a row still take their own clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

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

    /**
     * Sets fixStatus on every entry whose idDocumento matches, unlike removeItemById, which stops
     * at the first match. A null id does nothing, and a status containing "{" is replaced by the
     * temperror string. No notifyDataSetChanged is called, so the text shows on the next bind.
     */
    public void updateStatusById(String iddoc, String status) {
        if (iddoc == null) {
            return;
        }

        if (status != null && status.contains("{")) {
            status = context.getString(R.string.temperror);
        }

        int i = 0;
        for (Factura f : lista) {
            if (iddoc.equals(f.getIdDocumento())) {
                f.setFixStatus(status);
                lista.set(i, f);
                Log.d(BaseAdapter.class.getSimpleName(), "set iddoc: " + iddoc + " status:" + status + " i:" + i);
            }
            i++;
        }
    }

    /**
     * Removes only the first entry with this id and redraws the list. Breaking right after the
     * removal also keeps the loop from reading shifted indexes. A null or unknown id changes
     * nothing.
     */
    public void removeItemById(String id) {
        if (id == null) {
            return;
        }

        Factura f;
        for (int i = 0; i < lista.size(); i++) {
            f = lista.get(i);
            if (id.equals(f.getIdDocumento())) {
                Log.d("PROGRESS", "Removing fatura  " + f.getNomeEmitente());
                lista.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View vi;
        final Factura result = lista.get(pos);

        vi = convertView;

        Log.d(BaseAdapter.class.getSimpleName(), "position " + pos + " checked at: " + checkedAt + " check:" + checkItems);
        // A recycled row is reused when one is given, so every view below is set again on each
        // bind.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listafacturaparacorrigiritem, null);
        }

        TextView comerciante = ((TextView) vi.findViewById(R.id.comerciante));
        comerciante.setText(result.getNomeEmitente());

        Log.d(BaseAdapter.class.getSimpleName(), result.getNomeEmitente() + " - " + result.getActividadeEmitente() + " - " + result.getEstadoBeneficio());


        TextView valor = (TextView) vi.findViewById(R.id.valor);
        // currentColor starts as Color.WHITE, so the first bind captures the layout's text colour
        // and reuses it for every later row.
        if (currentColor == Color.WHITE) {
            currentColor = valor.getCurrentTextColor();
        }


        // Documents of type NC and those with benefit state O or A are shown as negative, so 12.5
        // becomes "- 12.5 €". The same test greys out the text below.
        if ("NC".equals(result.getTipoDocumento()) || "O".equals(result.getEstadoBeneficio()) || "A".equals(result.getEstadoBeneficio())) {
            valor.setText("- " + result.getValorTotalEmEuros() + " \u20AC");
        } else {
            valor.setText("" + result.getValorTotalEmEuros() + " \u20AC");
        }

        Log.d(BaseAdapter.class.getSimpleName(), "fixstatus:" + result.getFixStatus());
        // The status view is shown only when there is a fixStatus and hidden otherwise, so a
        // recycled row never keeps an old status.
        if (result.getFixStatus() != null) {
            vi.findViewById(R.id.status).setVisibility(View.VISIBLE);
            ((TextView) vi.findViewById(R.id.status)).setText(result.getFixStatus());
        } else {
            vi.findViewById(R.id.status).setVisibility(View.GONE);
        }

        TextView data = (TextView) vi.findViewById(R.id.data);
        data.setText("" + result.getDataEmissaoDocumento());


        // These rows are drawn in light grey; all others get the text colour held in currentColor.
        if ("NC".equals(result.getTipoDocumento()) || "O".equals(result.getEstadoBeneficio()) || "A".equals(result.getEstadoBeneficio())) {
            comerciante.setTextColor(Color.LTGRAY);
            valor.setTextColor(Color.LTGRAY);
            data.setTextColor(Color.LTGRAY);

        } else {
            comerciante.setTextColor(currentColor);
            valor.setTextColor(currentColor);
            data.setTextColor(currentColor);

        }

        Utilities.setFaturaPicture(result.getNifEmitente(),result.getCae(), result.getActividadeEmitente(), result.getEstadoBeneficio(), result.isDuplicadapossivel(), (ImageView) vi.findViewById(R.id.tipoempresa), context);


        Log.d(BaseAdapter.class.getSimpleName(), "adding done adapter " + pos);
        
        // The document id is kept as the row's tag and can be read back through getTag.
        vi.setTag(result.getIdDocumento());

        // With checkItems on, the row at checkedAt is white and the others transparent; with it
        // off, the background is left untouched.
        if (checkItems) {
            if (checkedAt == pos) {
                vi.setBackgroundColor(Color.parseColor("#ffffff"));

            } else {
                vi.setBackgroundColor(Color.TRANSPARENT);
            }
        }


        // Shows a green camera when SyncCopiasService reports a picture for this invoice and the
        // plain camera otherwise.
        if(SyncCopiasService.pictureExists(result)){
        	((ImageView) vi.findViewById(R.id.haspicture)).setImageResource(R.drawable.ic_action_camera_green);
        }else{
        	((ImageView) vi.findViewById(R.id.haspicture)).setImageResource(R.drawable.ic_action_camera);
        }
        
        Utilities.setAccountIndicator(context, result.getNifAdquirente(),result.getNomeAdquirente(),(TextView) vi.findViewById(R.id.account));
        	
        
        // The scope chooser appears only while actividadeProf is null or the text "null". Once a
        // radio click stores "0", "1" or "2", the next bind of this row hides it.
        if(result.getActividadeProf()== null || "null".equals(result.getActividadeProf())){
            vi.findViewById(R.id.ambitoaquisicao).setVisibility(View.VISIBLE);

            String[] ambitos = context.getResources().getStringArray(R.array.ambito_aquisicao);
            ((RadioButton) vi.findViewById(R.id.prof)).setText(ambitos[0]);
            ((RadioButton) vi.findViewById(R.id.pess)).setText(ambitos[1]);
            ((RadioButton) vi.findViewById(R.id.parcial)).setText(ambitos[2]);


            // Each radio button writes its code into the list entry at pos: pess "1", parcial "2",
            // prof "0". These listeners are replaced on every bind, so pos is always the row's
            // current position.
            vi.findViewById(R.id.pess).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    lista.get(pos).setActividadeProf("1");
                }
            });
            vi.findViewById(R.id.parcial).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    lista.get(pos).setActividadeProf("2");
                }
            });
            vi.findViewById(R.id.prof).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    lista.get(pos).setActividadeProf("0");
                }
            });



            // At this point actividadeProf is null or "null", so neither "0" nor "2" can match and
            // pess is the option checked.
            if ("0".equals(result.getActividadeProf())) {
                ((RadioButton) vi.findViewById(R.id.prof)).setChecked(true);
            } else if ("2".equals(result.getActividadeProf())) {
                ((RadioButton) vi.findViewById(R.id.parcial)).setChecked(true);
            } else {
                ((RadioButton) vi.findViewById(R.id.pess)).setChecked(true);
            }


        }else{
            vi.findViewById(R.id.ambitoaquisicao).setVisibility(View.GONE);
        }

        // With persist false this only redraws the icons from the stored code and toggles nothing.
        enableCategoria(vi, result.getActividadeEmitente(), pos, false);
        
        // The anonymous listeners need a final reference to the row so they can repaint its icons.
        final View rowView = vi;

        // Each icon passes its own code with persist true. The row is repainted directly, without
        // notifyDataSetChanged.
        vi.findViewById(R.id.restaurante).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C03", pos, true);
            }
        });

        vi.findViewById(R.id.estetica).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C04", pos, true);
            }
        });

        vi.findViewById(R.id.automoveis).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C01", pos, true);
            }
        });

        vi.findViewById(R.id.bikes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C02", pos, true);
            }
        });

        vi.findViewById(R.id.saude).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C05", pos, true);
            }
        });

        vi.findViewById(R.id.lares).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C08", pos, true);
            }
        });

        vi.findViewById(R.id.imoveis).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C07", pos, true);
            }
        });

        vi.findViewById(R.id.educacao).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C06", pos, true);
            }
        });

        vi.findViewById(R.id.veterinario).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C09", pos, true);
            }
        });

        vi.findViewById(R.id.outros).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C99", pos, true);
            }
        });
        vi.findViewById(R.id.passes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCategoria(rowView, "C10", pos, true);
            }
        });

        return vi;
    }

    /**
     * Writes cod into the list entry at posInList and repaints all eleven icons, each marked
     * selected only when its code equals cod, so at most one is lit. For example, with "C03"
     * stored, tapping estetica stores "C04" and lights only estetica, while tapping restaurante
     * stores null and lights none.
     */
    private void enableCategoria(View vi, String cod, int posInList, boolean persist) {

        // tapping the already selected category clears it
        if (persist && (cod == null || cod.equals(lista.get(posInList).getActividadeEmitente()))) {
            cod = null;
        }


        Log.d(BaseAdapter.class.getSimpleName(), "enableCategoria " + cod + " in " + posInList);

        // With persist false this writes back the same value getView just read from this entry, so
        // nothing changes.
        lista.get(posInList).setActividadeEmitente(cod);
        Utilities.setCategoriaFinancas("C03", (ImageView) vi.findViewById(R.id.restaurante), context, "C03".equals(cod));
        Utilities.setCategoriaFinancas("C04",  (ImageView) vi.findViewById(R.id.estetica), context, "C04".equals(cod));
        Utilities.setCategoriaFinancas("C01",  (ImageView) vi.findViewById(R.id.automoveis), context, "C01".equals(cod));
        Utilities.setCategoriaFinancas("C02",  (ImageView) vi.findViewById(R.id.bikes), context, "C02".equals(cod));
        Utilities.setCategoriaFinancas("C05",  (ImageView) vi.findViewById(R.id.saude), context, "C05".equals(cod));
        Utilities.setCategoriaFinancas("C08",  (ImageView) vi.findViewById(R.id.lares), context, "C08".equals(cod));
        Utilities.setCategoriaFinancas("C07",  (ImageView) vi.findViewById(R.id.imoveis), context, "C07".equals(cod));
        Utilities.setCategoriaFinancas("C06",  (ImageView) vi.findViewById(R.id.educacao), context, "C06".equals(cod));
        Utilities.setCategoriaFinancas("C09",  (ImageView) vi.findViewById(R.id.veterinario), context, "C09".equals(cod));
        Utilities.setCategoriaFinancas("C99",  (ImageView) vi.findViewById(R.id.outros), context, "C99".equals(cod));
        Utilities.setCategoriaFinancas("C10",  (ImageView) vi.findViewById(R.id.passes), context, "C10".equals(cod));

    }
}
