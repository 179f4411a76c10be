/*
 * Enum singleton that holds the logged-in user for the whole process, shared by get, set and
 * Clear.
 */
package com.jalrero.cloud.barscryptor.client.domain;

import com.jalrero.cloud.barscryptor.client.dto.LoginUserDto;

public enum CurrentUser {
    INSTANCE;

    private LoginUserDto currentUser = new LoginUserDto();
    
    public LoginUserDto get()
    {
        return currentUser;
    }
    public void set(LoginUserDto value)
    {
    	currentUser = value;
    }

    /**
     * After Clear, get returns a new empty LoginUserDto, not null.
     */
    public void Clear()
    {
    	currentUser = null;
    	currentUser = new LoginUserDto();
    }
}
