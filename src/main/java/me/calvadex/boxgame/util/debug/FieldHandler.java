/*
 * Shows a reflective field browser in dialogs: each dialog lists every field declared on the
 * current object's class and its superclasses, with its type and current value. The shared history
 * list acts as a stack whose last element is the object on display. Tapping a field pushes its
 * value and reopens, the back button pops and reopens, and a long press opens a text editor for
 * String, boolean and numeric fields that writes the parsed value back and refreshes the list.
 * Each navigation dismisses the current dialog and builds a fresh FieldHandler through field(), so
 * each handler serves one object.
 */
package me.calvadex.boxgame.util.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.R;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.Gui;

/**
 * Serves one dialog. list holds the fields in display order, so an adapter position indexes both
 * list and the shown rows, and o is the object whose fields are read.
 */
public class FieldHandler implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener {

    private final Main m;
    private final List<Field> list;
    private final Object o;
    /**
     * Set by field() after the dialog is shown. The click handlers dismiss it before opening the
     * next dialog.
     */
    private AlertDialog ad;
    private final List<Object> history;

    private FieldHandler(List<Field> list, List<Object> history, Object o, Main m) {
        this.list = list;
        this.history = history;
        this.o = o;
        this.m = m;
    }

    /**
     * history must be non-empty, and its last element is the object displayed.
     */
    public static void field(List<Object> history, Main m) {
        List<Field> list = new ArrayList<>();
        Object o = history.get(history.size() - 1);
        ArrayList<Gui.Item> items = new ArrayList<>();
        // Walking up to Object includes inherited private and static fields, and a subclass field
        // that shadows a superclass field appears twice.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            Collections.addAll(list, c.getDeclaredFields());

        // A field that cannot be read still gets a row showing ERROR, which keeps rows aligned
        // with positions in list.
        for (Field f : list) {
            try {
                f.setAccessible(true);
                Gui.Item item = new Gui.Item(f.getName(), f.getType().getSimpleName() + "\n" + f.get(o));
                item.field = f;
                items.add(item);
            } catch (Exception e) {
                Gui.Item item = new Gui.Item(f.getName(), f.getType().getSimpleName() + "\nERROR");
                item.field = f;
                items.add(item);
            }
        }

        ArrayAdapter<Gui.Item> adapter = new Adapter(items, m);
        FieldHandler handler = new FieldHandler(list, history, o, m);
        ListView lv = new ListView(m);
        lv.setAdapter(adapter);
        lv.setOnItemLongClickListener(handler);
        handler.ad = new AlertDialog.Builder(m).setTitle(o + "   " + o.getClass().getSimpleName())
                .setNegativeButton(LanguageRegistry.get("gui.back"), handler)
                .setView(lv)
                .show();
        // Set after ad is assigned, because onItemClick dismisses ad.
        lv.setOnItemClickListener(handler);
    }

    private void edit(final Field field, final Object owner, final Main m) {
        try {

            final Object obj = field.get(owner);
            // Only String fields may be edited while null. For other types the edit stops with a
            // message.
            if (obj == null && field.getType() != String.class) {
                D.toaster.show(field.getName() + " is null");
            } else {
                // Static fields are read and written with a null receiver.
                final Object receiver = (Modifier.isStatic(field.getModifiers())) ? null : owner;
                String name = field.getType().getName();
                // Maps primitive type names to wrapper names so one switch covers both: int
                // becomes java.lang.Int plus "eger", which is java.lang.Integer, and boolean
                // becomes java.lang.Boolean. char becomes java.lang.Char, which has no case, so
                // char fields get no editor, and neither does any other type.
                if (field.getType().isPrimitive()) {
                    name = "java.lang." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    name += name.equals("java.lang.Int") ? "eger" : "";
                }
                switch (name) {
                    case "java.lang.Byte":
                    case "java.lang.Short":
                    case "java.lang.Integer":
                    case "java.lang.Long":
                    case "java.lang.Float":
                    case "java.lang.Double":
                    case "java.lang.String":
                    case "java.lang.Boolean":
                        final EditText view = new EditText(m);
                        // $null in the box stands for a null value, both when showing the value
                        // and when saving it.
                        view.setText(obj == null ? "$null" : obj.toString());
                        final AlertDialog ad = new AlertDialog.Builder(m).setView(view).show();
                        final String typeName = name;
                        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    try {
                                        if (v.getText().toString().equals("$null")) {
                                            field.set(receiver, null);
                                        } else {
                                            // Parses the text with the wrapper's String
                                            // constructor, so "42" on an int field gives Integer
                                            // 42, which Field.set unboxes. Bad text, or $null on a
                                            // primitive field, throws and is reported through
                                            // Utils.show, and both dialogs stay open.
                                            field.set(receiver, Class.forName(typeName).getConstructor(String.class).newInstance(v.getText().toString()));
                                        }
                                        D.toaster.show(field.getName() + "=" + field.get(receiver));
                                        ad.dismiss();
                                        // Replaces the list for the current object so the new value
                                        // is displayed.
                                        FieldHandler.this.ad.dismiss();
                                        field(history, m);
                                    } catch (Exception e) {
                                        Utils.show(e);
                                    }
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        break;
                }
            }
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // At the root the dialog just closes. Otherwise the current object is popped and its
        // parent is reopened.
        if (history.size() == 1) {
            return;
        }
        history.remove(history.size() - 1);
        field(history, m);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ad.dismiss();
            Object obj = list.get(position).get(o);
            // A null value is not pushed, so the same object is shown again.
            if (obj != null) {
                history.add(obj);
            } else {
                D.toaster.show("null");
            }
            field(history, m);
        } catch (IllegalAccessException e) {
            Utils.show(e);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        edit(list.get(position), o, m);
        return true;
    }

    private static class Adapter extends ArrayAdapter<Gui.Item> {
        private final List<Gui.Item> l;
        private final Main m;

        private Adapter(List<Gui.Item> l, Main m) {
            super(m, R.layout.support_simple_spinner_dropdown_item, l);
            this.l = l;
            this.m = m;
        }

        @NonNull
        @Override
        public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
            // Each row is built anew and convertView is not reused. Both texts are sized to one
            // 36th of Utils.size.y in pixels with integer division, so 1920 gives 53.
            RelativeLayout rl = new RelativeLayout(m);
            TextView title = new TextView(m);
            Gui.Item item = l.get(pos);
            Point p = Utils.size;
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, p.y / 36);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(item.disp);
            title.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.addView(title, titleParams);

            TextView tv = new TextView(m);
            tv.setText(item.pname);
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, p.y / 36);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The title needs an id before the BELOW rule can place the gray text under it.
            title.setId(View.generateViewId());
            params.leftMargin = 5;
            params.addRule(RelativeLayout.BELOW, title.getId());

            rl.addView(tv, params);
            return rl;
        }
    }
}
