package com.allaza.AGEphone.Messaging;

import android.annotation.SuppressLint;
import android.content.Intent;

import java.security.InvalidParameterException;

public class ActivityCommandIntent extends Intent
{
    // member
    protected MessagingTypes.CommandType commandType;

    /**
     * Constructor which is called by the sending process
     *
     * @param commandType
     */
    public ActivityCommandIntent(MessagingTypes.CommandType commandType)
    {
        // set the action
        super(MessagingTypes.commandTypeToActionString(commandType));

        // save the command type
        this.commandType = commandType;

        // store all data as extras
        putExtra("commandType", commandType);
    }

    /**
     * Constructor which is called by the receiving process
     *
     * @param sourceIntent
     */
    @SuppressLint("FieldGetter")
    public ActivityCommandIntent(Intent sourceIntent)
    {
        // The copy constructor keeps action and extras. The command type is then re-read from the
        // extras and throws if it is missing.
        super(sourceIntent);

        this.commandType = getCommandType(sourceIntent);
    }

    public MessagingTypes.CommandType getCommandType() { return commandType; }

    public static boolean isActivityCommandIntent(Intent sourceIntent)
    {
        // This checks only that the key exists. getCommandType can still throw if the value has
        // another type.
        return sourceIntent.hasExtra("commandType");
    }

    public static MessagingTypes.CommandType getCommandType(Intent sourceIntent) throws InvalidParameterException
    {
        MessagingTypes.CommandType commandType = null;

        // A value of the wrong type is turned into null and reported as an
        // InvalidParameterException, the same as a missing extra.
        try {
            commandType = (MessagingTypes.CommandType)sourceIntent.getSerializableExtra("commandType");
        } catch(ClassCastException e) {
            // handled by the null check below
        }
        if(commandType == null)
            throw new InvalidParameterException("The passed intent is no ActivityCommandIntent");

        return commandType;
    }
}
