package com.bellarex.remoteplay.registration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PSRegistrationModelTest {
    // PreferenceManager stores the profiles as a List<PSRegistrationModel> with its own new Gson().
    private static final Type LIST = new TypeToken<List<PSRegistrationModel>>() {}.getType();

    @Test
    void profilesSurviveTheStoredListRoundTrip() {
        PSRegistrationModel model = new PSRegistrationModel("Living room", "PS5-123", "a1b2c3d4e5f6", "player1", 42L,
                "0badc0de", "00112233445566778899aabbccddeeff", "127.0.0.2", true);
        model.setCustomName("Couch");
        model.setPsnDuid("duid-1");
        Gson gson = new Gson();

        List<PSRegistrationModel> back = gson.fromJson(gson.toJson(new ArrayList<>(List.of(model))), LIST);

        PSRegistrationModel copy = back.getFirst();
        assertNotSame(model, copy);
        assertEquals(gson.toJson(model), gson.toJson(copy));
        assertEquals("0badc0de", copy.getRegistrationKey());
        assertEquals("00112233445566778899aabbccddeeff", copy.getSessionKey());
        assertTrue(copy.isPS5());
    }

    @Test
    void aStoredProfileWithoutDuidReadsAsBlank() {
        List<PSRegistrationModel> back = new Gson().fromJson("[{\"nickname\":\"Old\",\"mac\":\"a1b2c3d4e5f6\"}]", LIST);

        assertTrue(back.getFirst().getPsnDuid().isBlank());
    }
}
