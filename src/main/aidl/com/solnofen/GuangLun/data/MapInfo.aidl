package com.solnofen.GuangLun.data;

parcelable MapInfo;
