/*
 * IOException with a fixed message saying phone-confirmation registration and login are
 * temporarily unavailable.
 */
package com.selnenix.vl.onboarding

import java.io.IOException

class OnboardingDisabledException :
    IOException("Регистрация и вход по подтверждению телефона временно недоступны")
