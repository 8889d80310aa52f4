package com.raldemex.jdbc.sqlserverbase;

// How long a created value holder is meant to live.
public enum ValueScope
{
    DEFAULT
}
