package com.garvivex.android.chameleon.model;

//used so that Apps and Folders can share list storage

public interface Modelable {
}
