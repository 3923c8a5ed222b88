package com.bellarex.remoteplay.registration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PSRegistrationModelTest {
    // PreferenceManager stores the profiles as a List<PSRegistrationModel> with its own new Gson().
    private static final Type LIST = new TypeToken<List<PSRegistrationModel>>() {}.getType();

    @Test
    void aStoredProfileWithoutDuidReadsAsBlank() {
        List<PSRegistrationModel> back = new Gson().fromJson("[{\"nickname\":\"Old\",\"mac\":\"a1b2c3d4e5f6\"}]", LIST);

        assertTrue(back.getFirst().getPsnDuid().isBlank());
    }
}
