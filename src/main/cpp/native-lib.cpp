// native-lib: Activity0 loads it when its class loads; nothing calls into it.
