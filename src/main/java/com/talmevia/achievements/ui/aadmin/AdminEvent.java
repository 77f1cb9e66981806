package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Event data for every admin UI click and field change: one {@code Action}
 * string that each tab interprets, optional {@code @Val} carrying an input's
 * current text, and the item-picker query.
 */
public class AdminEvent {

    /**
     * The same literal is passed to the ItemPicker constructor in CorePicker.create, so picker
     * events decode through CODEC. Change both together.
     */
    public static final String KEY_ACTION = "Action";
    /**
     * Bind sends an element path (selector + ".Value") under this key, so the client fills in the
     * element's current value.
     */
    public static final String KEY_VALUE = "@Val";
    /**
     * Must match the query key given to ItemPicker in CorePicker.create.
     */
    public static final String KEY_PICKER_QUERY = "@IpQuery";

    public static final BuilderCodec<AdminEvent> CODEC = BuilderCodec
            .builder(AdminEvent.class, AdminEvent::new)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>(KEY_VALUE, Codec.STRING), (d, v) -> d.value = v, d -> d.value)
            .addField(new KeyedCodec<>(KEY_PICKER_QUERY, Codec.STRING), (d, v) -> d.pickerQuery = v,
                    d -> d.pickerQuery)
            .build();

    private String action;
    private String value;
    private String pickerQuery;

    public String action() {
        return action;
    }

    public String value() {
        return value;
    }

    public String pickerQuery() {
        return pickerQuery;
    }
}
