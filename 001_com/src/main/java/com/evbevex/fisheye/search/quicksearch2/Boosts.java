/*
 * Holds the quicksearch score weights: two field-group weights, a date drop-off factor, and
 * per-field and per-document-type boosts read from the quicksearch weights section of the app
 * config. Each public getter multiplies the configured value by a fixed factor from the shared
 * baseBoosts instance, while the getters ending in Config return the configured value alone.
 * Setters change the in-memory value and the config document together, creating missing config
 * sections, and save writes the config out.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.QuicksearchFields;
import com.evbevex.fisheye.config1.QuicksearchReturntypes;
import com.evbevex.fisheye.config1.QuicksearchWeights;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import java.io.IOException;

public class Boosts {
    /**
     * Group weights and date drop-off start at 1 and stay there unless init finds them set in
     * config.
     */
    private float primaryFields = 1f;
    private float secondaryFields = 1f;

    private float dateDropoff = 1f;

    /**
     * Both maps return 1.0 for keys never put, so an unconfigured field or type multiplies as
     * neutral.
     */
    private final Object2FloatMap<Fields> fields = new Object2FloatOpenHashMap<Fields>();
    private final Object2FloatMap<DocTypes> returntypes = new Object2FloatOpenHashMap<DocTypes>();

    /**
     * fixed base factors that every boost is multiplied with
     */
    private static final Boosts baseBoosts = new Boosts();

    static {
        // These base factors make, e.g., a branch configured at 2 score 2 × 3 = 6, and an
        // unconfigured file revision 1 × 0.01 = 0.01; field factors are never set here and stay
        // 1.0.
        baseBoosts.returntypes.put(DocTypes.BRANCH, 3.0f);
        baseBoosts.returntypes.put(DocTypes.PATH, 3.0f);
        baseBoosts.returntypes.put(DocTypes.TAG, 3.0f);
        baseBoosts.returntypes.put(DocTypes.FILEREVISION, .01f);
    }


    public Boosts() {
        fields.defaultReturnValue(1.0f);
        returntypes.defaultReturnValue(1.0f);
        // Config is read only when a config document is loaded, and never into the base factors
        // (baseBoosts is still null while it is made). Otherwise every weight stays 1.
        if (baseBoosts != null && AppConfig.getsConfig().getConfigDocument() != null)
            init();
    }

    /**
     * Reads nothing when the config has no quicksearch weights section; inside it, only values
     * marked as set replace the defaults.
     */
    private void init() {
        QuicksearchWeights config = getConfig(false);
        if (config != null) {
            this.primaryFields = config.isSetPrimaryFields() ? config.getPrimaryFields() : this.primaryFields;
            this.secondaryFields = config.isSetSecondaryFields() ? config.getSecondaryFields() : this.secondaryFields;
            this.dateDropoff = config.isSetDateDropoff() ? config.getDateDropoff() : this.dateDropoff;
            initReturnTypes();
            initFields();
        }
    }

    private void initFields() {
        // Each Fields value is copied only if the config marks it set, leaving the map default of
        // 1.0 for the rest.
        QuicksearchFields config = getConfigFields(false);
        if (config != null) {
            for (Fields field : Fields.values()) {
                if (field.isSet(config))
                    fields.put(field, field.getValue(config));
            }
        }
    }

    private void initReturnTypes() {
        QuicksearchReturntypes config = getConfigReturnTypes(false);
        if (config != null) {
            for (DocTypes type : DocTypes.values()) {
                if (type.isSet(config))
                    returntypes.put(type, type.getValue(config));
            }
        }
    }

    public float getBoost(DocTypes docType) {
        // Configured value times base factor; the base maps give 1.0 for any key not put in the
        // static block.
        return returntypes.getFloat(docType) * baseBoosts.returntypes.getFloat(docType);
    }

    public float getBoost(Fields field) {
        return fields.getFloat(field) * baseBoosts.fields.getFloat(field);
    }

    public float getPrimaryFields() {
        return primaryFields * baseBoosts.primaryFields;
    }

    public float getSecondaryFields() {
        return secondaryFields * baseBoosts.secondaryFields;
    }

    public float getDateDropoff() {
        return dateDropoff * baseBoosts.dateDropoff;
    }

    /**
     * Raw configured value without the base factor, as stored in config.
     */
    public float getBoostConfig(DocTypes docType) {
        return returntypes.getFloat(docType);
    }

    public float getBoostConfig(Fields field) {
        return fields.getFloat(field);
    }

    public float getPrimaryFieldsConfig() {
        return primaryFields;
    }

    public float getSecondaryFieldsConfig() {
        return secondaryFields;
    }

    public float getDateDropoffConfig() {
        return dateDropoff;
    }


    /**
     * Setters change only the in-memory config document; this call writes it out.
     */
    public void save() throws IOException {
        AppConfig.getsConfig().saveConfig();
    }

    public void setDateDropoff(float value) {
        dateDropoff = value;
        // Passing true creates the weights section if absent, so setting never meets a null
        // section.
        getConfig(true).setDateDropoff(value);
    }

    /**
     * With createIfMissing false a missing section yields null, which init and the init helpers
     * treat as nothing to load.
     */
    private  QuicksearchWeights getConfig(boolean createIfMissing) {
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        if (config.isSetQuicksearchWeights()) {
            return config.getQuicksearchWeights();
        } else if (createIfMissing)
            return config.addNewQuicksearchWeights();
        else return null;
    }

    private QuicksearchFields getConfigFields(boolean createIfMissing) {
        QuicksearchWeights config = getConfig(createIfMissing);
        if (config == null)
            return null;
        // The fields section is looked up, or created when asked, inside the weights section that
        // getConfig returned.
        if (config.isSetFields())
            return config.getFields();
        else if (createIfMissing)
            return config.addNewFields();
        else
            return null;
    }

    private QuicksearchReturntypes getConfigReturnTypes(boolean createIfMissing) {
        QuicksearchWeights config = getConfig(createIfMissing);
        if (config == null)
            return null;
        if (config.isSetReturntypes())
            return config.getReturntypes();
        else if (createIfMissing)
            return config.addNewReturntypes();
        else
            return null;
    }

    public void setSecondaryFields(float value) {
        secondaryFields = value;
        getConfig(true).setSecondaryFields(value);
    }

    public void setPrimaryFields(float value) {
        primaryFields = value;
        getConfig(true).setPrimaryFields(value);
    }

    public void setBoost(DocTypes type, float value) {
        returntypes.put(type, value);
        // The type itself knows which config property to write.
        type.setValue(getConfigReturnTypes(true), value);
    }

    public void setBoost(Fields field, float value) {
        fields.put(field, value);
        field.setValue(getConfigFields(true), value);
    }



}
