package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/** A TemplateRuntime render handed to LPAVSManager. */
public abstract class LPAVSMessage {
}
