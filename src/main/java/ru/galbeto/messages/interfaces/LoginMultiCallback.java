/*
 * Hands over a whole list of LoginMultiUser rows in one call.
 */
package ru.galbeto.messages.interfaces;

import java.util.ArrayList;

import ru.galbeto.messages.model.LoginMultiUser;

public interface LoginMultiCallback {
    void onLoad(ArrayList<LoginMultiUser> loginMultiUsers);
}
