package com.bribebex.iot.utils
