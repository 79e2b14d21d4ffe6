/*
 * Lists weather conditions, each paired with one localized label from the string resources. Every
 * toString call reads its label through the application context, so the text follows the current
 * resources rather than the constant name. Because toString is overridden, name(), not toString,
 * gives the identifier that valueOf accepts. Each plain condition and its CHANCE counterpart map
 * to separate resources.
 */
package nornelor.granizo.utils;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;

/**
 * ordinal() follows declaration order, so inserting a constant shifts the ordinals of every
 * constant after it.
 */
public enum WeatherCondition {

    /**
     * The label is fetched anew on each call, so a resource or locale change shows up without any
     * cached text. GranizoApp's context must be available whenever this is called.
     */
    TSTORMS {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_thunderstorm);
        }
    },
    CHANCETSTORMS {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_chance_of_tstorm);
        }
    },
    /**
     * FLURRIES and SNOW use separate resources, and so do CHANCEFLURRIES and CHANCESNOW.
     */
    FLURRIES {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_flurries);
        }
    },
    RAIN {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_rain);
        }
    },
    SLEET {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_sleet);
        }
    },
    SNOW {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_snow);
        }
    },
    CHANCEFLURRIES {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_chance_of_flurries);
        }
    },
    CHANCERAIN {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_chance_of_rain);
        }
    },
    CHANCESLEET {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_chance_of_sleet);
        }
    },
    CHANCESNOW {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_chance_of_snow);
        }
    },
    CLEAR {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_clear);
        }
    },
    /**
     * FOG and HAZY map to separate resources.
     */
    FOG {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_fog);
        }
    },
    HAZY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_haze);
        }
    },
    /**
     * MOSTLYCLOUDY, PARTLYCLOUDY and CLOUDY each have their own resource, as do MOSTLYSUNNY,
     * PARTLYSUNNY and SUNNY.
     */
    MOSTLYCLOUDY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_mostly_cloudy);
        }
    },
    MOSTLYSUNNY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_mostly_sunny);
        }
    },
    PARTLYSUNNY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_partly_sunny);
        }
    },
    SUNNY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_sunny);
        }
    },
    CLOUDY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_cloudy);
        }
    },
    PARTLYCLOUDY {
        @Override
        public String toString() {
            return GranizoApp.getContext().getResources().getString(R.string.weather_partly_cloudy);
        }
    };

    /**
     * Declaring toString abstract forces every constant to supply its own body, so a new constant
     * without one does not compile.
     */
    @Override
    abstract public String toString();
}
