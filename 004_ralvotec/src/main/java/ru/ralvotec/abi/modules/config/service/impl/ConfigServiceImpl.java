/*
 * Stores module settings as JSON text in Config rows keyed by module id and parameter id. Reads
 * look up the row and deserialize its value with Gson into the requested class. Writes serialize
 * the value and either update the existing row or create a new one.
 */
package ru.ralvotec.abi.modules.config.service.impl;

import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.modules.config.dao.ConfigRepository;
import ru.ralvotec.abi.modules.config.gwt.shared.model.Config;
import ru.ralvotec.abi.modules.config.service.ConfigService;

@Service
@Lazy
public class ConfigServiceImpl implements ConfigService {

    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static final Gson gson = new Gson();

    private final ConfigRepository configRepository;

    @Autowired
    public ConfigServiceImpl(ConfigRepository configRepository) {
        this.configRepository = configRepository;
    }

    /* =============================== DAO BLOCK ======================================= */

    @Override
    public <T> T getConfigParamValue(String module, String moduleItem, Class<T> type) {
        Config config = configRepository.findByModuleIdAndParamId(module, moduleItem);

        // A missing row and a row with a null value both give null, so callers can't tell the two
        // apart.
        if (config != null && config.getValue() != null) {
            // For example, a stored "42" read with Integer.class gives 42, and a stored "[1,2]"
            // read with int[].class gives a two-element array.
            return gson.fromJson(config.getValue(), type);
        }

        return null;
    }


    /**
     * The lookup and the save share one transaction, so the read-then-create sequence runs as a
     * single unit.
     */
    @Override
    @Transactional
    public <T> void saveConfigParamValue(String module, String name, T value) {
        Config param = configRepository.findByModuleIdAndParamId(module, name);
        // The row is created only when none exists; otherwise the found row is updated in place.
        if (param == null) { // создаём, если не существует
            param = new Config();
            param.setModuleId(module);
            param.setParamId(name);
        }
        // A null value is stored as the text "null", which getConfigParamValue later turns back
        // into null.
        param.setValue(gson.toJson(value));
        configRepository.save(param);
    }

}
