package com.sytario.taxidriver.utils

class Extensions
